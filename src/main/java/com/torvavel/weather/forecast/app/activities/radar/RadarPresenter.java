/*
 * Keeps the saved address list, the selected index and its coordinates, and turns them into radar
 * pages for a RadarView. Each selection method reloads the list from ApplicationModules, adjusts
 * addressIndex and calls selectCurrentAddress, which stores the coordinates and location key,
 * builds the radar through updateRadarUrl and shows the address. updateRadarUrl runs
 * loadPreferences first, so each build uses the units stored at that moment and the view's
 * temperature bar is rebuilt. syncAddressIndex must run once at start to pick the first address.
 */
package com.torvavel.weather.forecast.app.activities.radar;

import android.content.Context;

import com.torvavel.weather.forecast.app.base.BasePresenter;
import com.torvavel.weather.forecast.app.database.ApplicationModules;
import com.torvavel.weather.forecast.app.database.PreferenceHelper;
import com.torvavel.weather.forecast.app.models.AppSettings;
import com.torvavel.weather.forecast.app.models.location.Address;
import com.torvavel.weather.forecast.app.util.radar.RadarTypeRepository;
import com.torvavel.weather.forecast.app.util.WeatherUtils;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class RadarPresenter extends BasePresenter<RadarView> {

    private Context context;
    private List<Address> addresses = new ArrayList<>();
    /**
     * Key of the requested or selected location. It is compared with WeatherUtils.buildLocationKey
     * of each address.
     */
    private String currentLocationKey = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Index into addresses. selectCurrentAddress clamps it and the move methods wrap it.
     */
    private int addressIndex = 0;

    private String temperatureUnit = "";
    private String speedUnit = "";
    private AppSettings settings;


    public RadarPresenter(Context context, String currentLocationKey){
        this.currentLocationKey = currentLocationKey;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }


    /**
     * update radar url if additional params was changed.
     * */
    public void updateRadarUrl(){
        loadPreferences();
        // Latitude and longitude stay 0.0 until an address has been selected.
        String radarUrl = RadarTypeRepository.buildRadarUrl(PreferenceHelper.getRadarType(context),
                latitude, longitude, settings);
        if (getView() != null){
            getView().loadRadarUrl(radarUrl);
        }
    }

    /**
     * Start first. Select the address matching currentLocationKey passed from another screen.
     */
    public void syncAddressIndex(){
        loadPreferences();
        this.refreshAddressList();
        // An empty key selects the first address. Addresses that fail to build a key are skipped.
        if (addresses!=null){
            if (currentLocationKey.isEmpty()){
                addressIndex = 0;
                selectCurrentAddress();
            }else {
                // If no address matches the key, nothing is selected and no radar loads.
                for (int index = 0; index < addresses.size(); index++){
                    Address address = addresses.get(index);
                    if (address != null) {
                        try {
                            String key = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                                    address.getGeometry().getLocation().getLng());
                            if (key.equals(currentLocationKey)) {
                                addressIndex = index;
                                selectCurrentAddress();
                                break;
                            }
                        } catch (Exception ignored) {

                            continue;
                        }
                    }
                }
            }
        }
    }

    public void refreshAddressList(){
        // The buttons show only for two or more addresses; a null list leaves their visibility
        // unchanged.
        this.addresses = ApplicationModules.getAddressList(context);
        if (getView() != null && addresses != null){
            if (addresses.size() > 1){
                getView().setPreviousNextVisible(true);
            }else {
                getView().setPreviousNextVisible(false);
            }
        }
    }

    public void selectCurrentAddress(){
        try {
            // The list is reloaded before the index is clamped against its size. Any error is
            // logged and nothing is shown.
            this.addresses = ApplicationModules.getAddressList(context);
            if (!addresses.isEmpty()) {
                // Example: index 3 with 2 addresses becomes 1, the last address.
                if (addressIndex >= addresses.size()) {
                    addressIndex = addresses.size() - 1;
                }
                Address selectedAddress = this.addresses.get(addressIndex);
                latitude = selectedAddress.getGeometry().getLocation().getLat();
                longitude = selectedAddress.getGeometry().getLocation().getLng();
                currentLocationKey = WeatherUtils.buildLocationKey(latitude, longitude);
                updateRadarUrl();
                if (getView() != null){
                    getView().showAddress(selectedAddress);
                }
            }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    /**
     * return home address name
     * */
    public String getHomeAddressName(){
        this.addresses = ApplicationModules.getAddressList(context);
        if (!this.addresses.isEmpty()){
            return addresses.get(0).getFormatted_address();
        }
        return "";
    }

    /**
     * Select address when back from my location screen.
     * @param addressName: selected address from my location.
     * */
    public void selectAddressByName(String addressName){
        this.refreshAddressList();
        if (addresses!=null && addressName != null && getView()!=null){
            for (int index = 0; index < addresses.size(); index++){
                // If no name matches, the old index is kept and selectCurrentAddress clamps it.
                if (addresses.get(index).getFormatted_address().equals(addressName)){
                    addressIndex = index;
                    break;
                }
            }
            this.selectCurrentAddress();
        }
    }

    public void moveToNextAddress(){
        addresses = ApplicationModules.getAddressList(context);
        if (addresses!=null && !addresses.isEmpty() && getView()!=null){
            // Wraps around: with 3 addresses, next from index 2 goes to 0.
            if (addressIndex < addresses.size() - 1){
                addressIndex += 1;
            }else{
                addressIndex = 0;
            }
            this.selectCurrentAddress();
        }
    }

    public void moveToPreviousAddress(){
        addresses = ApplicationModules.getAddressList(context);
        if (addresses!=null && !addresses.isEmpty() && getView()!=null){
            // Wraps around: with 3 addresses, previous from index 0 goes to 2.
            if (addressIndex > 0){
                addressIndex -=1;
            }else{
                addressIndex = addresses.size() - 1 ;
            }
            this.selectCurrentAddress();
        }
    }

    /**
     * Load preferences: Temperature units, Speed units, ...
     * */
    private void loadPreferences(){
        // The flags are stored as strings; a missing value or anything other than "true" (case
        // ignored) parses as false, which gives C and Mph.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",context));

        if (isFahrenheit){
            this.temperatureUnit = "F";
        }else {
            this.temperatureUnit = "C";
        }

        boolean isKmPerHour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE",context));
        if(isKmPerHour){
            this.speedUnit = "Kmh";
        }else {
            this.speedUnit = "Mph";
        }

        settings = new AppSettings(this.temperatureUnit, this.speedUnit);
        if (getView() != null){
            getView().showTemperatureView(settings);
        }
    }
}
