/*
 * Backs a ListView of alert zones, where each row shows the zone's name, type, distance from the
 * device and a small map centred on the zone. Row maps load asynchronously: getView stores the
 * zone centre as the MapView's tag, and the camera moves there either when the row is bound (if
 * the map is ready) or later in onMapReady. The RecyclerListener from getRecycleListener clears a
 * row's map when the list scraps it, and works only once the caller registers it on the ListView.
 * switchMode shows or hides every row's delete button, and a delete click reports the row's
 * position.
 */
package com.telvario.india.gpstracker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.model.ZoneItem;

public class ZoneAlertsAdapter extends ArrayAdapter<ZoneItem> {

    private static final String TAG = "ZoneAlertsAdapter";

    private boolean mDeleteMode;
    private LatLng mDeviceLocation;

    /**
     * Row colours are chosen by zone type in getView; any type other than danger or safe gets
     * oneTimeColor.
     */
    private int safeColor;
    private int dangerColor;
    private int oneTimeColor;

    private OnDeleteBtnClickListener mDeleteListener;

    /**
     * Clears the map's overlays and sets MAP_TYPE_NONE on a scrapped row, so nothing is drawn
     * until setMapLocation restores MAP_TYPE_NORMAL at the next bind.
     */
    private AbsListView.RecyclerListener mRecycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && holder.map != null) {
                holder.map.clear();
                holder.map.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
        }
    };


    public ZoneAlertsAdapter(Context context,
                                    OnDeleteBtnClickListener listener) {
        // ArrayAdapter never uses resource id 0 here, because getView is overridden and inflates
        // the row itself.
        super(context, 0);
        safeColor = Color.parseColor("#3F971C");
        dangerColor = Color.parseColor("#A50E0E");
        oneTimeColor = Color.parseColor("#149ACC");
        mDeleteListener = listener;
    }

    public void switchMode() {
        mDeleteMode = !mDeleteMode;
        notifyDataSetChanged();
    }

    public void setDeviceLocation(LatLng deviceLocation) {
        mDeviceLocation = deviceLocation;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row keeps its holder in the view tag and starts its MapView once; a recycled row
        // reuses both, so getMapAsync is called only once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_alert_zone_item, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
            holder.initializeMapView();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ZoneItem item = getItem(position);
        // Set on every bind so that onMapReady can read the centre later; on a recycled row this
        // replaces the previous zone's centre.
        holder.mapView.setTag(item.getCenter());

        String name = item.getName();
        // Names longer than 20 characters are cut to their first 20 characters plus "...", so a
        // 25-character name shows 23 characters.
        if (name.length() > 20) {
            holder.zoneName.setText(name.substring(0, 20).concat("..."));
        } else {
            holder.zoneName.setText(name);
        }
        // Updated on every bind so that a delete click reports the row now shown, not the row this
        // view was first created for.
        holder.position = position;
        holder.zoneTypeName.setText(item.getZoneTypeName());

        int type = item.getType();
        if (type == ZoneItem.TYPE_DANGER) {
            holder.shadow.setBackgroundColor(dangerColor);
            holder.container.setBackgroundColor(dangerColor);
        } else if (type == ZoneItem.TYPE_SAFE) {
            holder.shadow.setBackgroundColor(safeColor);
            holder.container.setBackgroundColor(safeColor);
        } else {
            holder.shadow.setBackgroundColor(oneTimeColor);
            holder.container.setBackgroundColor(oneTimeColor);
        }

        if (holder.map != null) {
            setMapLocation(holder.map, item.getCenter());
        }

        // Makes the shadow background half transparent (128 of 255); this must follow the
        // setBackgroundColor calls above.
        holder.shadow.getBackground().setAlpha(128);
        holder.distance.setText(item.getDistance(mDeviceLocation));

        if (mDeleteMode) {
            holder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            holder.deleteBtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Always sets MAP_TYPE_NORMAL, because the recycle listener leaves scrapped rows on
     * MAP_TYPE_NONE.
     */
    private static void setMapLocation(GoogleMap map, LatLng center) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14.0F));
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public AbsListView.RecyclerListener getRecycleListener() {
        return mRecycleListener;
    }

    public interface OnDeleteBtnClickListener {
        void onDeleteClick(int position);
    }


    private class ViewHolder implements OnMapReadyCallback, View.OnClickListener {

        private GoogleMap map;
        private MapView mapView;
        private TextView zoneName;
        private TextView zoneTypeName;
        private TextView distance;
        private View shadow;
        private ViewGroup container;
        private View deleteBtn;
        private int position;

        public ViewHolder(View itemView) {
            mapView = (MapView) itemView.findViewById(R.id.map_view);
            mapView.setClickable(false);

            zoneName = (TextView) itemView.findViewById(R.id.zone_name);
            zoneTypeName = (TextView) itemView.findViewById(R.id.zone_type_name);
            shadow = itemView.findViewById(R.id.zone_type_shadow);
            container = (ViewGroup) itemView.findViewById(R.id.zone_detail_container);
            distance = (TextView) itemView.findViewById(R.id.zone_device_distance);
            deleteBtn =  itemView.findViewById(R.id.btn_real_remove_zone);
            deleteBtn.setOnClickListener(this);
        }

        /**
         * MapView needs onCreate before getMapAsync; passing null means no saved state is
         * restored.
         */
        public void initializeMapView() {
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Positioning is skipped while no centre is tagged; after map is assigned, each later
            // bind moves the camera directly in getView.
            MapsInitializer.initialize(AppApplication.getInstance().getApplicationContext());
            map = googleMap;
            map.getUiSettings().setMapToolbarEnabled(false);

            LatLng center = (LatLng) mapView.getTag();
            if (center != null) {
                setMapLocation(map, center);
            }
        }

        @Override
        public void onClick(View v) {
            mDeleteListener.onDeleteClick(position);
        }
    }
}
