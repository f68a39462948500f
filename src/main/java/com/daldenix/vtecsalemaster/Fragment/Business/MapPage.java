/*
 * Shows a full-screen dialog where the user picks a place on a Google map. When confirm is
 * pressed, the search box text goes back through PositionResultCallBack. A GoogleApiClient with
 * Places geo data, place detection and location APIs is built in onCreate, connected in
 * onCreateView and onStart, and disconnected in onStop. The map is attached as a child
 * SupportMapFragment and arrives in onMapReady. Typed text feeds Places autocomplete, whose
 * predictions fill the ListView, while map taps and the my-location button move the marker and
 * reverse-geocode on a worker thread, posting the address back into the search box.
 * currentPosition is shared by all these paths and also biases autocomplete.
 */
package com.daldenix.vtecsalemaster.Fragment.Business;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.daldenix.vtecsalemaster.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MapPage extends DialogFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient
        .OnConnectionFailedListener, GoogleMap.OnMapClickListener {

    /**
     * Implemented by the caller to receive the confirmed text, which is whatever the search box
     * holds, not coordinates.
     */
    public interface PositionResultCallBack {
        void getResult(String address);
    }

    /**
     * Cleared in onCreate when Play services is unavailable; googleApiClient is then never built
     * and the map fragment is never added.
     */
    boolean googleserviceFlag = true;

    /**
     * Null until onMapReady, so onConnected checks it before placing the first marker.
     */
    private GoogleMap mMap;
    private EditText searchTxt;
    private ListView listView;
    private ImageButton searchCancel;
    private mAdapter adapter;

    private GoogleApiClient googleApiClient;
    /**
     * Last marker position or last device fix; null until one of them is set, and onConnected uses
     * that null to decide whether initial placement is still pending.
     */
    private LatLng currentPosition;

    /**
     * Runs autocomplete without jumping to a result, so the user chooses from the list.
     */
    private View.OnClickListener onSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(googleserviceFlag){
                predictPlace(false);
            }

        }
    };

    private View.OnClickListener findMyLocation = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(googleserviceFlag){
                moveToMyLocation();
            }

        }
    };

    /**
     * Each row is the plain TextView from simple_list_item_1, so its text is copied straight into
     * the search box before moving to that place.
     */
    private AdapterView.OnItemClickListener onAddressClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            PlacePack placePack = (PlacePack) listView.getItemAtPosition(i);
            searchTxt.setText(((TextView) view).getText());
            moveToPredictResult(placePack);
        }
    };

    /**
     * Receives reverse-geocoding results from getAddress threads on the thread that built this
     * fragment, so the views are touched only there; an empty string still clears the box and
     * shows the cancel button.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            searchTxt.setText(data.getString("Address", ""));
            searchCancel.setVisibility(View.VISIBLE);
            return false;
        }
    });
    /**
     * Stays null unless setCallBack is called, in which case confirm just dismisses.
     */
    private PositionResultCallBack callBack = null;
    /**
     * Read from the arguments in onCreate; empty means start at the device location, otherwise the
     * text is searched and the first prediction is shown.
     */
    private String initPlace = "";


    public void setCallBack(PositionResultCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Either location permission is enough. Returns false without permission, when there is no
     * cached fix, or while googleApiClient is not connected, as getLastLocation needs.
     */
    private boolean initMyLocation() {
        // getLastLocation needs a connected client, so an unconnected client returns false before
        // any permission check.
        if (!googleApiClient.isConnected()) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                .PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest
                .permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                return true;
            }
        }
        return false;
    }

    /**
     * Zoom is set at once, then the camera pans to the target. clear() removes the earlier marker
     * so only one is shown, and currentPosition is updated for later searches and the confirm
     * flow.
     */
    private void moveToSelected(LatLng position) {
        mMap.moveCamera(CameraUpdateFactory.zoomTo(18));
        mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mark)));
        currentPosition = position;
    }

    private void moveToMyLocation() {
        if (initMyLocation()) {
            moveToSelected(currentPosition);
            // Geocoder.getFromLocation blocks, so it runs on a new thread and reports back through
            // handler.
            new Thread(new getAddress(currentPosition)).start();
        }
    }

    /**
     * When needToMove is true, the camera jumps to the first prediction as soon as results arrive;
     * the initial-place flow uses this.
     */
    private void predictPlace(final boolean needToMove) {
        listView.setVisibility(View.VISIBLE);
        // Old predictions are dropped before the async request, so the list fills only when the
        // new callback runs.
        adapter.clearContent();
        String keyword = searchTxt.getText().toString();

        // 設定預設預測條件為一般,也就是不特別強調哪種屬性
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(0).build();

        // 抓取最後地點當作邊界
        LatLngBounds bounds = null;
        // initMyLocation sets currentPosition when it returns true, so include() never gets null.
        // A single point makes a zero-size bounds that only biases results; with no position the
        // bounds stay null.
        if ((currentPosition != null) || initMyLocation()) {
            bounds = new LatLngBounds.Builder().include(currentPosition).build();
        }

        PendingResult<AutocompletePredictionBuffer> predict = Places.GeoDataApi.getAutocompletePredictions
                (googleApiClient, keyword, bounds, autocompleteFilter);

        predict.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
            @Override
            public void onResult(@NonNull AutocompletePredictionBuffer autocompletePredictions) {
                Status status = autocompletePredictions.getStatus();
                // A status code of 0 is success; on any other code the buffer is returned without
                // filling the list.
                if (status.getStatusCode() != 0) {
                    return;
                }

                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                while (iterator.hasNext()) {
                    AutocompletePrediction item = iterator.next();
                    Log.v("Prediction", item.getFullText(null).toString());
                    adapter.addPlace(new PlacePack(item.getPlaceId(), item.getFullText(null).toString()));
                }

                adapter.notifyDataSetChanged();
                // The prediction buffer must be released after its items have been copied into
                // PlacePack objects.
                autocompletePredictions.release();

                if (needToMove) {
                    // With no predictions, getItem returns null, and moveToPredictResult then just
                    // hides the list.
                    moveToPredictResult((PlacePack) listView.getItemAtPosition(0));
                }


            }
        });
    }

    /**
     * The list is hidden first, so a null pack closes the suggestions without moving the map.
     */
    private void moveToPredictResult(PlacePack addressPack) {
        listView.setVisibility(View.GONE);
        if (addressPack != null) {
            PendingResult<PlaceBuffer> pendingResult = Places.GeoDataApi.getPlaceById(googleApiClient, addressPack.placeID);
            pendingResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(@NonNull PlaceBuffer places) {
                    Status status = places.getStatus();
                    if (status.getStatusCode() != 0) {
                        return;
                    }
                    // A place-ID lookup is read as giving one place; its coordinates move the
                    // marker before the buffer is released.
                    LatLng position = places.get(0).getLatLng();
                    moveToSelected(position);
                    places.release();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must hold a bundle here; a missing "initPlace" key falls back to an empty
        // string.
        initPlace = getArguments().getString("initPlace", "");
        setStyle(STYLE_NO_TITLE, 0);


        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int playServicesStatus = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
        // A fixable error shows Play services' own dialog, but the flag is cleared either way, so
        // the map and client stay off for this instance.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(playServicesStatus)) {
                googleApiAvailability.getErrorDialog(getActivity(), playServicesStatus, 2404).show();
            }
            googleserviceFlag = false;
        }

        if(!googleserviceFlag){
            return;
        }

        // Connection callbacks go to this fragment: onConnected may place the first marker, and
        // onConnectionFailed shows a toast.
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(googleserviceFlag){
            // Connected here, again in onStart after a stop, and disconnected in onStop.
            googleApiClient.connect();
        }
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(googleserviceFlag){
            googleApiClient.connect();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only fine location is checked here, though initMyLocation accepts either permission. The
        // views below are still wired after dismiss() is called.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getContext(), "Please allowed Permission", Toast.LENGTH_SHORT).show();
            dismiss();
        }

        adapter = new mAdapter(getContext(), new ArrayList<PlacePack>());
        listView = (ListView) view.findViewById(R.id.Map_list_Address);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onAddressClick);

        searchCancel = (ImageButton) view.findViewById(R.id.Map_btn_cancel);
        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the query and hides both the suggestion list and the cancel button
                // itself.
                listView.setVisibility(View.GONE);
                searchTxt.setText("");
                view.setVisibility(View.GONE);
            }
        });

        View findMyLoction = view.findViewById(R.id.Map_btn_location);
        findMyLoction.setOnClickListener(findMyLocation);

        searchTxt = (EditText) view.findViewById(R.id.Map_edit_searchTxt);
        searchTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Runs on every key event, so the cancel button tracks whether the box has text.
                if (searchTxt.getText().length() > 0) {
                    // 写一個X(全清除按鈕)
                    searchCancel.setVisibility(View.VISIBLE);
                } else {
                    searchCancel.setVisibility(View.GONE);
                }

                // The key listener sees both down and up events; acting only on ACTION_UP starts
                // one search per Enter press.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (i == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        predictPlace(false);
                    }
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });

        // 點擊後，listview open，且顯示google搜索結果
        View btnsearch = view.findViewById(R.id.Map_btn_search);
        btnsearch.setOnClickListener(onSearchClick);

        View confirm = view.findViewById(R.id.Map_btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.getResult(searchTxt.getText().toString());
                }
                dismiss();
            }
        });

        // Without Play services the dialog keeps its search box and buttons but never adds a map.
        if(!googleserviceFlag){
            return;
        }
        // Open MapFragment
        SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
        // onMapReady fires only after the transaction below adds the fragment and its map is
        // ready.
        mMapFragment.getMapAsync(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.Map_content, mMapFragment);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 設定畫面為全屏
        DisplayMetrics dm = new DisplayMetrics();
        // Sizes the dialog window to the full display width and height in pixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        getDialog().getWindow().setLayout(dm.widthPixels, dm.heightPixels);
    }

    @Override
    public void onStop() {
        // Paired with connect() in onStart, so the client is connected only while the fragment is
        // started.
        if(googleserviceFlag){
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Both onMapReady and onConnected try the first placement, because either may come second.
        // initMyLocation fails until the client is connected, and onConnected skips the work until
        // mMap is set.
        mMap = googleMap;

        mMap.setOnMapClickListener(this);

        // An empty initPlace starts at the device fix; otherwise the text is shown and, only once
        // a fix is available, searched with the first hit auto-selected.
        if (initPlace.equals("")) {
            moveToMyLocation();
        } else {
            searchTxt.setText(initPlace);
            if (initMyLocation()) {
                predictPlace(true);
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap moves the marker and writes the reverse-geocoded address into the search box.
        moveToSelected(latLng);
        new Thread(new getAddress(latLng)).start();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.v("GoogleApiClient", "onConnected");

        // Skips the initial placement before the map is ready or when a position is already set.
        if (mMap != null && currentPosition == null) {
            if (initPlace.equals("")) {
                moveToMyLocation();
            } else {
                if (initMyLocation()) {
                    predictPlace(true);
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v("GoogleApiClient", "onConnectionSuspended: " + String.valueOf(i));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The ConnectionResult text is shown as a toast.
        Toast.makeText(getContext(), connectionResult.toString(), Toast.LENGTH_SHORT).show();
    }


    /**
     * Holds PlacePack rows for the suggestion list; predictPlace fills it and must call
     * notifyDataSetChanged for the ListView to redraw.
     */
    private class mAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PlacePack> list;

        public mAdapter(Context context, List<PlacePack> list) {
            inflater = LayoutInflater.from(context);
            this.list = list;
        }

        public void clearContent() {
            // Removing every element of the list from itself empties it, and the same list object
            // stays shared with the adapter.
            this.list.removeAll(list);
        }

        public void addPlace(PlacePack place) {
            this.list.add(place);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list gives null instead of throwing, and the auto-select path relies on
            // that.
            if (list.size() > 0) {
                return list.get(position);
            } else {
                return null;
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused; only new rows are inflated from the platform's one-line
            // layout.
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView txt = (TextView) view.findViewById(android.R.id.text1);

            String address = list.get(i).address;

            txt.setText(address);

            return view;
        }
    }


    /**
     * Reverse-geocodes one LatLng off the main thread and passes the result to handler in a Bundle
     * under "Address".
     */
    private class getAddress implements Runnable {

        private LatLng latLng;

        public getAddress(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        public void run() {
            Locale locale = java.util.Locale.getDefault();
            // Uses the device locale, so address lines come back in the user's language where the
            // geocoder supports it.
            Geocoder geocoder = new Geocoder(getContext(), locale);
            try {
                Bundle data = new Bundle();
                List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0) {

                    StringBuilder address = new StringBuilder();

                    // A result from the device locale's country keeps the default-locale lines,
                    // joined with no separator.
                    // An address with no country code is geocoded again in English below.
                    if (locale.getCountry().equals(addresses.get(0).getCountryCode())) {
                        // getMaxAddressLineIndex is -1 when there are no lines, so the loop then
                        // appends nothing.
                        for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex() + 1; i++) {
                            address.append(addresses.get(0).getAddressLine(i));
                        }
                    } else if (Locale.CHINA.getCountry().equals(addresses.get(0).getCountryCode())
                            && locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                        // Example: a device locale of zh_TW with a result coded "CN" still keeps
                        // the default-locale lines instead of falling back to English.
                        for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex() + 1; i++) {
                            address.append(addresses.get(0).getAddressLine(i));
                        }
                    } else {
                        // Any other country mismatch, for example a "US" locale and a "TW" result,
                        // is geocoded again in English.
                        Geocoder internationalGeocoder = new Geocoder(getContext(), Locale.ENGLISH);
                        List<Address> internationAddresses = internationalGeocoder.getFromLocation(latLng.latitude, latLng
                                .longitude, 1);

                        if (internationAddresses != null && internationAddresses.size() > 0) {
                            // These lines are joined with a space.
                            for (int i = 0; i < internationAddresses.get(0).getMaxAddressLineIndex() + 1; i++) {
                                address.append(internationAddresses.get(0).getAddressLine(i));
                                // A space goes between lines but not after the last, so lines "A"
                                // and "B" give "A B".
                                if (i < internationAddresses.get(0).getMaxAddressLineIndex()) {
                                    address.append(" ");
                                }
                            }
                        }
                    }

                    data.putString("Address", address.toString());
                } else {
                    // With no result an empty address is still sent, which clears the search box.
                    data.putString("Address", "");
                }

                Message msg = new Message();
                msg.setData(data);
                handler.sendMessage(msg);

            } catch (IOException e) {
                // On an IOException no message is sent, so the search box keeps its text.
                e.printStackTrace();
            }

        }
    }

    /**
     * Pairs a Places place ID, used for the lookup, with the full prediction text shown in the
     * list.
     */
    private class PlacePack {
        String placeID, address;

        public PlacePack(String placeID, String address) {
            this.placeID = placeID;
            this.address = address;
        }
    }


}
