/*
 * Turns a Location from the starting intent into an address string and sends it to the
 * ResultReceiver from the same intent. It asks Geocoder for one address and joins its lines into a
 * full form and a short form. It sends whichever form the full-address setting selects, with code
 * 0, and saves both under the coordinates through CityRepository. When the geocoder returns
 * nothing or a step throws, lookupAddress answers from a place saved earlier, or sends code 1 with
 * a fixed message.
 */
package com.torvavel.weather.forecast.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvavel.weather.forecast.app.models.GeoPlace;
import com.torvavel.weather.forecast.app.util.CityRepository;
import com.torvavel.weather.forecast.app.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Taken from the intent before any result is sent; deliverResult depends on it being set.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                Location location = intent.getParcelableExtra("com.dailyforecast.weather.LOCATION_DATA_EXTRA");
                try {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    resultReceiver = intent.getParcelableExtra("com.dailyforecast.weather.RECEIVER");
                    List<Address> addresses = null;
                    try {
                        // Asks for at most one result. I/O and invalid-coordinate failures leave
                        // the list null, so the saved-place fallback runs.
                        addresses = geocoder.getFromLocation(
                                location.getLatitude(),
                                location.getLongitude(),
                                1);
                    } catch (IOException | IllegalArgumentException ignored) {
                    }
                    // Four decimals form the cache key, so nearby fixes share one saved place:
                    // 21.028511 becomes "21.0285" and 21.0 becomes "21".
                    DecimalFormat decimalFormat = new DecimalFormat("#.####");
                    if (addresses == null || addresses.size() == 0) {
                        lookupAddress(location);
                    } else {
                        Address address = addresses.get(0);
                        ArrayList<String> addressFragments = new ArrayList<>();
                        try {
                            // getMaxAddressLineIndex is inclusive, hence <=; it is -1 when there
                            // are no lines, which leaves the list empty.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                addressFragments.add(address.getAddressLine(i));
                            }
                        } catch (Exception ignored) {
                        }
                        try {

                            ArrayList<String> addressShortFragments = new ArrayList<>();
                            // The short form holds the last two fragments when there are more than
                            // two; otherwise it is the whole address.
                            if(addressFragments.size()>2){
                                // With lines A, B and C, the short form is "B, C" and the full
                                // form is "A, B, C".
                                addressShortFragments.add(addressFragments.get(addressFragments.size()-2));
                                addressShortFragments.add(addressFragments.get(addressFragments.size()-1));
                            }else{
                                addressShortFragments.addAll(addressFragments);
                            }

                            String fullAddress = TextUtils.join(", ", addressFragments);
                            String shortAddress = TextUtils.join(", ", addressShortFragments);

                            if(!WeatherUtils.isFullAddressEnabled(this)){
                                deliverResult(0, shortAddress);
                            }else{
                                deliverResult(0, fullAddress);
                            }

                            GeoPlace place = new GeoPlace();
                            place.latitude = decimalFormat.format(location.getLatitude());
                            place.longitude = decimalFormat.format(location.getLongitude());
                            place.full_address_name = fullAddress;
                            place.short_address_name = shortAddress;

                            // Saving after delivery lets lookupAddress answer for these
                            // coordinates later, when the geocoder fails.
                            CityRepository.savePlace(this, place);

                        } catch (Exception e) {
                            try {
                                lookupAddress(location);
                            } catch (Exception ignored) {
                            }
                        }

                    }
                }catch (Exception e){
                    // Any other failure in the geocoding path also falls back to the saved place.
                    lookupAddress(location);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Rounds the coordinates the same way as the save path, so a place stored for a nearby fix is
     * found, and honours the same full-address setting.
     */
    private void lookupAddress(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace place = CityRepository.getSavedPlace(this,
                decimalFormat.format(location.getLatitude()),
                decimalFormat.format(location.getLongitude()));
        if(place!=null) {
            if(!WeatherUtils.isFullAddressEnabled(this)){
                deliverResult(0, place.short_address_name);
            }else{
                deliverResult(0, place.full_address_name);
            }
        }else {
            // Code 1 marks failure; every other call sends 0 for success.
            deliverResult(1, "No address found");
        }

    }

    /**
     * Puts the text under the result key and sends it with the code; resultReceiver must be
     * non-null by this point.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.dailyforecast.weather.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
