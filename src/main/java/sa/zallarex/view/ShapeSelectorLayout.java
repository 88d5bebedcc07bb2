/*
 * A horizontal strip of 50dp shape images, one per resource id, where one position at a time is
 * selected. Every image is tinted by multiplying with a color, white for the others and
 * mSelectedColor for the selected one, and unselected images are drawn at low alpha. Tapping an
 * image notifies OnShapeItemClickListener, moves the selection there and rebuilds all images
 * through redraw.
 */
package sa.zallarex.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import sa.zallarex.R;

public class ShapeSelectorLayout extends LinearLayout {
    Context myContext;
    ArrayList<Integer> itemList = new ArrayList<>();
    private int mSelected = 0;
    /**
     * Field initializers run after the superclass constructor, so getResources is already usable
     * here.
     */
    private int mSelectedColor = getResources().getColor(R.color.cWhite);


    public ShapeSelectorLayout(Context context) {
        super(context);
        myContext = context;
    }

    public ShapeSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
    }

    public ShapeSelectorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myContext = context;
    }

    private OnShapeItemClickListener onShapeItemClickListener;

    public interface OnShapeItemClickListener {
        void onShapeItemClickListener(int position);
    }

    public void clear() {
        itemList.clear();
        removeAllViews();
        invalidate();
    }

    /**
     * Rebuilds all image views, tinting the selected one with the selected color
     */
    public void redraw() {
        removeAllViews();
        for (int i = 0; i < itemList.size(); i++) {
            // Only the selected index gets mSelectedColor; the others get white, which under
            // MULTIPLY leaves the image's colors as they are.
            if (i == mSelected) {
                addView(getImageView(i, mSelectedColor));
            } else {
                addView(getImageView(i, getResources().getColor(R.color.cWhite)));
            }
        }
        invalidate();
    }


    public void add(int id) {
        int newIdx = itemList.size();
        itemList.add(id);
        addView(getImageView(newIdx, getResources().getColor(R.color.cWhite)));
    }

    public void setOnShapeItemClickListener(OnShapeItemClickListener onShapeItemClickListener) {
        this.onShapeItemClickListener = onShapeItemClickListener;
    }


    public void setSelectedShapeColor(int color) {
        // Replaces only the view at the current selection, keeping it at the same child index; an
        // item must exist at mSelected.
        removeViewAt(mSelected);
        mSelectedColor=color;
        addView(getImageView(mSelected, color), mSelected);
    }

    public void setSelectedAndColor(int selected, int color) {
        // The new color is not stored in mSelectedColor and the previously selected view is not
        // rebuilt, so a later redraw brings back mSelectedColor and the old view keeps full alpha
        // until then.
        mSelected = selected;
        removeViewAt(mSelected);
        addView(getImageView(mSelected, color), mSelected);
    }

    public ImageView getImageView(final int position,  int color){
        ImageView imageView = new ImageView(myContext);
        LayoutParams params = new LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
        );
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The float alpha is a 0 to 1 fraction; the older int overload takes 0 to 255, so 30 and
        // 100 are roughly 12% and 39% opacity.
        if(mSelected != position) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setAlpha(0.3f);
            } else {
                imageView.setAlpha(30);
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setAlpha(1.0f);
            } else {
                imageView.setAlpha(100);
            }
        }

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        imageView.setImageResource(itemList.get(position));
        imageView.setColorFilter(porterDuffColorFilter);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onShapeItemClickListener != null)
                    onShapeItemClickListener.onShapeItemClickListener(position);
                ShapeSelectorLayout.this.mSelected = position;
                // redraw rebuilds every view, so tint and alpha follow the new selection for all
                // items.
                redraw();
            }
        });

        return imageView;
    }

}
