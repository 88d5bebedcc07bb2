/*
 * A horizontal strip of 50dp image squares, one per resource id passed to add, kept in itemList in
 * the same order as the child views. Tapping a square resolves its id as a color resource and
 * hands that color to OnColorItemClickListener.
 */
package sa.zallarex.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ColorSelectorLayout extends LinearLayout {
    Context myContext;
    ArrayList<Integer> itemList = new ArrayList<Integer>();
    /**
     * Not changed anywhere in this class, so it stays 0, the first item's index.
     */
    private int mSelected = 0;

    public ColorSelectorLayout(Context context) {
        super(context);
        myContext = context;
    }

    public ColorSelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        myContext = context;
    }

    public ColorSelectorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myContext = context;
    }

    public interface OnColorItemClickListener {
        void onColorClickListener(int color);
    }

    private OnColorItemClickListener onColorItemClickListener;

    public void setOnColorItemClickListener(OnColorItemClickListener onColorItemClickListener) {
        this.onColorItemClickListener = onColorItemClickListener;
    }

    public void add(int id) {
        // The index is taken before adding, so it equals the position of the new id in itemList
        // and of the new child view.
        final int newIdx = itemList.size();
        itemList.add(id);
        addView(getImageView(newIdx, 0));
    }

    public void clear() {
        itemList.clear();
        removeAllViews();
        invalidate();
    }

    /**
     * i indexes itemList and is captured by the click handler, so each square reports its own id;
     * a color of 0 means no tint.
     */
    public ImageView getImageView(final int i, int color){
        final ImageView imageView = new ImageView(myContext);
        // 50dp converted to pixels for the screen density, e.g. 100 pixels at density 2.
        LayoutParams parms = new LayoutParams(
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
        );
        imageView.setLayoutParams(parms);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (color != 0) {
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // A nonzero color draws the resource at mSelected, not at i, multiplied by that color.
            imageView.setImageResource(itemList.get(mSelected));
            imageView.setColorFilter(porterDuffColorFilter);
        } else {
            imageView.setImageResource(itemList.get(i));
        }
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onColorItemClickListener != null)
                    onColorItemClickListener.onColorClickListener(getResources().getColor(itemList.get(i)));
            }
        });
        return imageView;
    }

}
