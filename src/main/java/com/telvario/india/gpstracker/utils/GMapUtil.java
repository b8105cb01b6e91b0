package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.telvario.india.gpstracker.R;

/**
 * Map helpers: zone radius and the device marker picture.
 */
public class GMapUtil {

    private static final int COLOR_OUTLINE = Color.parseColor("#757575");
    private static final int COLOR_POWER_HIGH = Color.parseColor("#4CAF50");
    private static final int COLOR_POWER_MIDDLE = Color.parseColor("#FF9800");
    private static final int COLOR_POWER_LOW = Color.parseColor("#F44336");

    // Marker parts in dp.
    private static final float FACE = 44F;
    private static final float PADDING = 4F;
    private static final float BAR_HEIGHT = 8F;
    private static final float NUB_WIDTH = 2F;
    private static final float POINTER = 8F;
    private static final float CORNER = 6F;

    /**
     * The distance in metres from a zone's centre to a point on its edge; 0 when either is
     * missing.
     */
    public static double toRadiusMeters(LatLng center, LatLng edge) {
        if (center == null || edge == null) {
            return 0;
        }
        float[] result = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, edge.latitude, edge.longitude, result);
        return result[0];
    }

    /**
     * A device marker: a white card holding the head portrait (rounded corners; the empty head
     * portrait when null) above a battery bar filled to the power percent (green from 50, orange
     * from 20, red below), with a pointer at the bottom centre for the marker's anchor.
     *
     * @param power        battery percent, clamped to 0..100
     * @param headPortrait the device's picture, or null
     */
    public static Bitmap getHeadPortraitBitmap(Context context, int power, Bitmap headPortrait) {
        float density = context.getResources().getDisplayMetrics().density;
        float face = FACE * density;
        float padding = PADDING * density;
        float barHeight = BAR_HEIGHT * density;
        float nub = NUB_WIDTH * density;
        float pointer = POINTER * density;
        float corner = CORNER * density;

        float width = face + 2 * padding;
        float cardHeight = padding + face + padding + barHeight + padding;
        Bitmap marker = Bitmap.createBitmap(Math.round(width), Math.round(cardHeight + pointer),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Card and pointer.
        Path shape = new Path();
        shape.addRoundRect(new RectF(0, 0, width, cardHeight), corner, corner, Path.Direction.CW);
        Path tip = new Path();
        tip.moveTo(width / 2 - pointer, cardHeight - 1);
        tip.lineTo(width / 2 + pointer, cardHeight - 1);
        tip.lineTo(width / 2, cardHeight + pointer);
        tip.close();
        paint.setColor(Color.WHITE);
        canvas.drawPath(shape, paint);
        canvas.drawPath(tip, paint);

        // Head portrait, scaled to fill the square and centred.
        RectF faceRect = new RectF(padding, padding, padding + face, padding + face);
        Bitmap picture = headPortrait != null ? headPortrait
                : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_empty_head_portrait);
        if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
            BitmapShader shader = new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = Math.max(face / picture.getWidth(), face / picture.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(faceRect.left + (face - picture.getWidth() * scale) / 2,
                    faceRect.top + (face - picture.getHeight() * scale) / 2);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        } else {
            paint.setColor(Color.LTGRAY);
        }
        canvas.drawRoundRect(faceRect, corner, corner, paint);
        paint.setShader(null);

        // Battery: outline, fill by percent, and the nub on the right.
        int level = Math.max(0, Math.min(100, power));
        float barTop = padding + face + padding;
        RectF bar = new RectF(padding, barTop, width - padding - nub, barTop + barHeight);
        float stroke = Math.max(1F, density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(COLOR_OUTLINE);
        canvas.drawRect(bar, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bar.right, barTop + barHeight / 4, bar.right + nub, barTop + barHeight * 3 / 4, paint);
        if (level > 0) {
            float inset = stroke * 1.5F;
            float fullWidth = bar.width() - 2 * inset;
            if (level >= 50) {
                paint.setColor(COLOR_POWER_HIGH);
            } else if (level >= 20) {
                paint.setColor(COLOR_POWER_MIDDLE);
            } else {
                paint.setColor(COLOR_POWER_LOW);
            }
            canvas.drawRect(bar.left + inset, bar.top + inset,
                    bar.left + inset + fullWidth * level / 100F, bar.bottom - inset, paint);
        }
        return marker;
    }
}
