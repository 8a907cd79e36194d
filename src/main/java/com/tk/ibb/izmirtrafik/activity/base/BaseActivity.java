/*
 * Base activity with lazy helpers (layout inflater, preferences manager), status-bar height
 * lookup, a dialog helper and map-marker bitmap drawing. Marker drawing flows from
 * getLabeledMarkerOptions or getClusterIcon into getMarkerIconBitmap, which sizes a bitmap, draws
 * up to three layered shapes through drawTriangle, and then draws text or an icon on top.
 * drawTriangle draws either a circle or a circle with a heading tip, built from points given by
 * pointOnCircle. ovalSizePad, iconPaddingOffset and the cached font and text size are shared by
 * every marker drawn by one activity, so each call can change the sizing of later ones.
 */
package com.tk.ibb.izmirtrafik.activity.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.WorkspaceActivity;
import com.tk.ibb.izmirtrafik.common.SharedPreferencesManager;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

public class BaseActivity extends AppCompatActivity {

    private LayoutInflater inflater;
    private SharedPreferencesManager prefsManager;

    /**
     * -1 means unset; with keepAllMarkersSameSize the first call's padding is reused by later
     * calls, though text markers overwrite ovalSizePad, while iconPaddingOffset keeps its value.
     */
    public int ovalSizePad = -1;
    public int iconPaddingOffset = -1;

    private float markerTextSize = -1;
    private Typeface markerCustomFont = null;

    /**
     * Created on first use and reused afterward.
     */
    public LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = this.getLayoutInflater();
        }

        return inflater;
    }

    public SharedPreferencesManager getPrefsManager() {
        if (prefsManager == null) {
            prefsManager = new SharedPreferencesManager(this);
        }

        return prefsManager;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; an id of 0 means it was not found, and the
        // method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public void showDialog(String title, String msg, int requestCode) {
        SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).
                setTitle(title).setMessage(msg).setPositiveButtonText(R.string.dialog_ok).setRequestCode(requestCode);
        if (b != null) {
            // Allowing state loss lets the dialog be shown even after the activity saved its
            // state, such as from async callbacks.
            b.showAllowingStateLoss();
        }
    }

    /**
     * A null property yields empty MarkerOptions with no position or icon.
     */
    public MarkerOptions getLabeledMarkerOptions(WorkspaceActivity.MarkerOptionsProperty property, boolean aboveMiddle) {
        MarkerOptions opt = new MarkerOptions();
        if (property != null) {
            opt.position(property.getLatLng());
            opt.title(property.getText());

            // Labeled markers share one size, fixed by the first marker that sets ovalSizePad.
            Bitmap bmp = getMarkerIconBitmap(property, true);

            //set the bitmap to the marker
            opt.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            // With aboveMiddle the bitmap's bottom-center sits on the LatLng, so it is drawn above
            // the point; otherwise it is centered on it.
            opt.anchor(0.5f, aboveMiddle ? 1.0f : 0.5f);
            // Draws above markers left at the default z-index of 0.
            opt.zIndex(1f);
        }

        return opt;
    }

    public Bitmap getMarkerIconBitmap(WorkspaceActivity.MarkerOptionsProperty property, boolean keepAllMarkersSameSize) {
        Paint markerTextPaint = null;
        VectorDrawableCompat iconDrawable = null;
        int textHeight = -1;
        int textWidth = -1;
        int bitmapHeight = 0;
        int bitmapWidth = 0;

        if (!keepAllMarkersSameSize || (this.ovalSizePad < 0)) {
            this.ovalSizePad = (int) property.getMarkerOvalSidePadding();
            this.iconPaddingOffset = this.ovalSizePad * 3;
        }

        if (property.getIcon() != null) {
            iconDrawable = property.getIcon();
            bitmapHeight = iconDrawable.getIntrinsicHeight();
            bitmapWidth = iconDrawable.getIntrinsicWidth();
            // Icon markers start from the drawable's intrinsic size plus the padding.
            bitmapHeight += this.ovalSizePad;
            bitmapWidth += this.ovalSizePad;
        }

        if (property.getText() != null) {

            // The font and text size load only once. Every text marker pads with the text_huge
            // dimension.
            if (markerCustomFont == null) {
                markerTextSize = getResources().getDimension(R.dimen.text_pre_big);

                markerCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Induit_Bold.otf");
            }
            this.ovalSizePad = (int) getResources().getDimension(R.dimen.text_huge);
            markerTextPaint = AppUtils.getMarkerPaint(Color.BLACK);
            markerTextPaint.setTypeface(markerCustomFont);
            markerTextPaint.setTextSize(markerTextSize);

            Rect textBounds = new Rect();
            // The bitmap base comes from the width of string_na, not the marker's own text, so all
            // text markers get the same square size.
            markerTextPaint.getTextBounds(getString(R.string.string_na), 0, getString(R.string.string_na).length(), textBounds);

            // Both sides use the width, so the bitmap is square; for example, a width of 40 plus a
            // padding of 30 gives 70.
            bitmapHeight = textBounds.width() + this.ovalSizePad;
            bitmapWidth = textBounds.width() + this.ovalSizePad;

            markerTextPaint.getTextBounds(property.getText().toUpperCase(), 0, property.getText().toUpperCase().length(), textBounds);
            textHeight = textBounds.height();
            textWidth = textBounds.width();
        }

        // Compound assignment casts back to int and truncates; for example, 70 * 1.45 = 101.5
        // becomes 101.
        bitmapWidth *= 1.45f;
        bitmapHeight *= 1.45f;

        //at first we create a bitmap, that we can use like a"canvas"
        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Integer.MIN_VALUE marks a layer as absent. The layers share one shape, drawn with stroke
        // factors 6, 2 and 0, so each later, thinner shape leaves the earlier ones showing as
        // outer rings.
        if (property.getOuterOvalTransparentColor() > Integer.MIN_VALUE) {
            int color = ContextCompat.getColor(this, property.isSelected() ? property.getOuterOvalSelectedColor() : property.getOuterOvalTransparentColor());

            // The outer layer's color passes through makeColorTransparent with 0.5f before
            // drawing.
            color = ViewUtils.makeColorTransparent(color, 0.5f);
            drawTriangle(property.getCourse(), canvas, color, 6);
        }

        if (property.getRingColor() > Integer.MIN_VALUE) {
            int color = ContextCompat.getColor(this, property.getRingColor());
            drawTriangle(property.getCourse(), canvas, color, 2);
        }

        if (property.getBackgroundColor() > Integer.MIN_VALUE) {
            int color = ContextCompat.getColor(this, property.getBackgroundColor());
            drawTriangle(property.getCourse(), canvas, color, 0);
        }

        if (markerTextPaint != null) {
            // x centers the text; the baseline y equals the bottom edge of a vertically centered
            // text box.
            canvas.drawText(property.getText().toUpperCase(), (bitmapWidth - textWidth) / 2, (bitmapHeight - ((bitmapHeight - textHeight) / 2)), markerTextPaint);
        }

        if (iconDrawable != null) {
            // The icon is inset by iconPaddingOffset on every side, which was set to three times
            // ovalSizePad.
            iconDrawable.setBounds(iconPaddingOffset, iconPaddingOffset, bitmapWidth - iconPaddingOffset, bitmapHeight - iconPaddingOffset);
            iconDrawable.draw(canvas);
        }

        return bmp;
    }

    public Bitmap getClusterIcon(WorkspaceActivity.MarkerOptionsProperty property) {
        // Clusters do not reuse the shared padding; each one is sized by its own property.
        return getMarkerIconBitmap(property, false);
    }

    private void drawTriangle(int course, Canvas canvas, int triangleColor, int strokeWidth) {

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(this, R.color.colorAppTransparent));
        // Paints the whole canvas with this color before the shape.
        canvas.drawPaint(paint);

        // Integer arithmetic; for example, width 101 with factor 6 gives 606 / 25 = 24 px, and a
        // factor of 0 gives width 0.
        paint.setStrokeWidth((canvas.getWidth() * strokeWidth) / 25);
        paint.setColor(triangleColor);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        // The radius is a quarter of the width, so the circle spans half of the bitmap.
        float radius = canvas.getWidth() * 0.25f;
        float centerX = canvas.getWidth() * 0.5f;
        float centerY = canvas.getHeight() * 0.5f;

        // A negative course means no heading, so a plain circle is drawn.
        if (course < 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else {
            // circle arc with a tip, rotated to point in the course direction
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);

            // Points step by 8 from 50° up to 306°, leaving a gap around 0° for the tip.
            int startAngle = 50;
            int lineLength = 360 - startAngle;
            int increment = 8;

            Point pointOnCircle = pointOnCircle(centerX, centerY, radius, startAngle);

            path.moveTo(pointOnCircle.x, pointOnCircle.y);

            for (int i = startAngle; i <= lineLength; i += increment) {
                pointOnCircle = pointOnCircle(centerX, centerY, radius, i);
                path.lineTo(pointOnCircle.x, pointOnCircle.y);
            }

            // The tip sits at 0.85 of the width on the center line, the 0° direction beyond the
            // circle's edge.
            path.lineTo(canvas.getWidth() * 0.85f, canvas.getHeight() * 0.5f);
            path.close();

            canvas.save();
            // The unrotated tip points right; course 90 leaves it there, and course 0 turns it by
            // -90 so it points up.
            canvas.rotate(course - 90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    /**
     * Screen y grows downward, so increasing angles move clockwise; both coordinates are truncated
     * to int.
     */
    public Point pointOnCircle(float centerX, float centerY, float radius, float angleInDegrees) {//angleInDegrees being any degree you want, 0 to 360
        return new Point((int) (centerX + (radius * Math.cos(angleInDegrees * Math.PI / 180))), (int) (centerY + (radius * Math.sin(angleInDegrees * Math.PI / 180))));
    }
}
