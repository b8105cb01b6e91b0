package com.telvario.india.gpstracker.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;

/**
 * A button for asking the device for its position: an icon over a description. The request type
 * (e.g. "GPS" or "LBS") is kept as the view's tag, so a click listener reads it from the clicked
 * view.
 */
public class RequestLocationView extends LinearLayout {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private ImageView mIcon;
    private TextView mDescription;

    public RequestLocationView(Context context) {
        this(context, null);
    }

    public RequestLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RequestLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Icon over text unless the layout sets its own orientation / gravity.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "orientation") == null) {
            setOrientation(VERTICAL);
        }
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
        setClickable(true);
        LayoutInflater.from(getContext()).inflate(R.layout.view_request_location, this, true);
        mIcon = (ImageView) findViewById(R.id.request_location_icon);
        mDescription = (TextView) findViewById(R.id.request_location_description);
    }

    public void setRequestLocationViewIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    /**
     * Stored as the view's tag.
     */
    public void setRequestLocationType(String type) {
        setTag(type);
    }

    /**
     * A click anywhere on the view calls listener with this view.
     */
    public void setRequestLocationViewClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
