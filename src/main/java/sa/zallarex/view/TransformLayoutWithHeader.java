package sa.zallarex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sa.zallarex.R;
import sa.zallarex.materialdesign.ButtonFlat;

/**
 * Header row above two containers, one for viewing and one for editing. Clicking the header or the
 * view container swaps which container is expanded. The edit container starts GONE.
 */
public class TransformLayoutWithHeader extends LinearLayout {
    private RelativeLayout rlHeader;
    private LinearLayout llView, llEdit;
    private TextView tvHeader;
    private ImageView ivCollapseExpand;
    private String headerText;
    private View rootView;
    private Integer duration;
    private OnViewModeVisibleListener vListener;
    private OnEditModeVisibleListener eListener;
    private Boolean isAnimationRunning = false; // dont want to change modes
                                                // when animating
    private Boolean isInViewMode = true;

    // click animation colors
    ColorDrawable[] colorFadeClick = {
            new ColorDrawable(getResources().getColor(R.color.nancy_primary_light)),
            new ColorDrawable(getResources().getColor(R.color.nancy_primary)) };
    /**
     * Field initializers run after the super constructor, so getResources() works here. The one
     * transition is reused on every click, and each startTransition replays it from the first
     * color to the second.
     */
    TransitionDrawable fadeColorTrans = new TransitionDrawable(colorFadeClick);

    /**
     * This constructor skips init, so nothing is inflated and every view field stays null.
     */
    public TransformLayoutWithHeader(final Context context) {
        super(context);
    }

    /**
     * constructor to instantiate the layout
     * 
     * @param context
     * @param attrs
     */
    public TransformLayoutWithHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // init needs attrs, because the view and edit layouts are only named there.
        init(context, attrs);
    }

    /**
     * register callback for showing view layout
     * 
     * @param vListener
     */
    public void setOnViewModeVisibleListener(final OnViewModeVisibleListener vListener) {
        this.vListener = vListener;
    }

    /**
     * register callback for showing edit layout
     * 
     * @param eListener
     */
    public void setOnEditModeVisibleListener(final OnEditModeVisibleListener eListener) {
        this.eListener = eListener;
    }

    /**
     * init view
     * 
     * @param context
     * @param attrs
     */
    private void init(final Context context, final AttributeSet attrs) {

        // Because this is passed as root, the layout is attached to this view and the call returns
        // this. So rootView is this widget itself.
        rootView = View.inflate(context, R.layout.transform_layout, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TransformLayoutWithHeader);

        // get layout ids from the xml attributes
        final int viewID = typedArray.getResourceId(R.styleable.TransformLayoutWithHeader_tlLayout, -1);
        // -1 means the attribute was not set in XML.
        final int editID = typedArray.getResourceId(R.styleable.TransformLayoutWithHeader_tlLayoutEdit, -1);

        // layout item pointers
        rlHeader = (RelativeLayout) rootView.findViewById(R.id.header);
        tvHeader = (TextView) rootView.findViewById(R.id.tvHeader);
        ivCollapseExpand = (ImageView) rootView.findViewById(R.id.ivCollapseExpand);
        llView = (LinearLayout) rootView.findViewById(R.id.view);
        llEdit = (LinearLayout) rootView.findViewById(R.id.edit);

        // check whether user/developer assigned the view and edit layouts for
        // the widget
        if (viewID == -1 || editID == -1) {
            // A layout that leaves out either id fails while it is being inflated.
            throw new IllegalArgumentException("View and Edit layout required!");
        }

        // get default header text
        headerText = typedArray.getString(R.styleable.TransformLayoutWithHeader_tlHeaderText);

        // assign default text
        tvHeader.setText(headerText);

        // animation duration
        duration = typedArray.getInt(R.styleable.TransformLayoutWithHeader_tlTransitionDuration, getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime));
        typedArray.recycle();

        // put the view layout into the main container
        View view = View.inflate(context, viewID, null);
        // View content wraps its width, while the edit content below matches the parent width.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llView.addView(view);

        // add the edit layout into the edit layout container
        View edit = View.inflate(context, editID, null);
        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        llEdit.addView(edit);

        // add the save button into the edit layout container
        View save = View.inflate(context, R.layout.save_button, null);
        ButtonFlat btnSave = (ButtonFlat) save.findViewById(R.id.btnSave);
        // Added after the edit content, so it comes after it in the edit container.
        llEdit.addView(save);

        // set the edit view gone
        llEdit.setVisibility(GONE);

        // handler for views click
        rlHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeViewModeOnClick();
            }
        });

        llView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeViewModeOnClick();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving skips the color fade. It neither checks nor sets isAnimationRunning, so
                // it is not blocked by a running toggle.
                viewView(false);
            }
        });
    }

    /**
     * show the layouts in the opposite mode in case of not animating and not
     * clicking on a btn
     */
    private void changeViewModeOnClick() {
        // only if no running animation
        if (!isAnimationRunning) {
            // Decides from llView visibility, not isInViewMode. llView only turns GONE when its
            // collapse animation finishes.
            if (llView.getVisibility() == View.VISIBLE) {
                viewEdit(true);
            } else {
                viewView(true);
            }

            // The lock lasts exactly duration ms, the same length as the expand and collapse
            // animations. Clicks during that time are dropped.
            isAnimationRunning = true;

            // new Handler() binds to the calling thread's looper. Clicks arrive on the UI thread,
            // so the flag is cleared there too.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * collapse the edit layout and expand view layout and change the header
     * accordingly
     * 
     * @param animate
     *            : indicator whether to animate the header color
     */
    private void viewView(final boolean animate) {

        // Expand and collapse run at the same time, each over duration ms.
        expand(llView);
        collapse(llEdit);
        // Set at once, before either animation has finished.
        isInViewMode = true;

        ivCollapseExpand.setImageDrawable(getResources().getDrawable(R.drawable.menu_down));

        // fire the event
        if (vListener != null) {
            // Listeners receive rootView, which is this widget.
            vListener.onViewModeVisible(rootView);
        }

        // start the color animation if animating
        if (animate) {
            colorFadeClick();
        }
    }

    /**
     * collapse the view layout and expand edit layout and change the header
     * accordingly
     * 
     * @param animate
     *            : indicator whether to animate the header color
     */
    private void viewEdit(final boolean animate) {

        collapse(llView);

        expand(llEdit);

        isInViewMode = false;
        ivCollapseExpand.setImageDrawable(getResources().getDrawable(R.drawable.menu_up));

        if (eListener != null) {
            eListener.onEditModeVisible(rootView);
        }

        // starts the color animation
        if (animate) {
            colorFadeClick();
        }
    }

    /**
     * animate from colors
     */

    private void colorFadeClick() {
        rlHeader.setBackgroundDrawable(fadeColorTrans);
        // The fade takes a fixed 250 ms, independent of duration.
        fadeColorTrans.startTransition(250);
    }

    /**
     * expand the view
     * 
     * @param v
     */
    private void expand(final View v) {
        // Measured first to learn the height to grow to, before the height is forced to 0.
        v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starting at height 0 before turning VISIBLE keeps the first frame from showing the full
        // content.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                // Grows linearly: targetHeight 200 at time 0.25 gives 50 px. At the end it
                // switches to WRAP_CONTENT, so later content changes still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation system that layout bounds change on every frame.
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * collapse the view
     * 
     * @param v
     */
    private void collapse(final View v) {
        // Uses the last measured height, so the view should already have been laid out.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                if (interpolatedTime == 1) {
                    // Ends as GONE but keeps the last height value. expand resets the height to 0
                    // before showing the view again.
                    v.setVisibility(View.GONE);
                } else {
                    // Shrinks linearly: initialHeight 200 at time 0.5 gives 100 px.
                    v.getLayoutParams().height = initialHeight
                            - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * 
     * @return true if the view mode is currently visible
     */
    public Boolean isInViewMode() {
        // True as soon as view mode is requested, even while the animations are still running.
        return isInViewMode;
    }

    /**
     * 
     * @return the view view
     */
    public LinearLayout getViewView() {
        return llView;
    }

    /**
     * 
     * @return the edit view
     */
    public LinearLayout getEditView() {
        return llEdit;
    }

    @Override
    public View getRootView() {
        // Returns this widget, not the top of the window's view hierarchy that View.getRootView
        // normally returns.
        return rootView;
    }

    /**
     * shows the edit mode view
     */
    public void showEdit(boolean animate) {
        // prevent from opening while the animation is running
        if (!isAnimationRunning) {

            // Shares the lock with header clicks. A call made while it is held is ignored without
            // notice.
            viewEdit(animate);

            isAnimationRunning = true;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * shows the view layout
     * 
     * @param animate
     */
    public void showView(boolean animate) {
        // prevent from opening while the animation is running
        if (!isAnimationRunning) {

            // Like showEdit, this is ignored while the lock from a previous toggle is held.
            viewView(animate);

            isAnimationRunning = true;

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    /**
     * shakes the view layout to let user know theres an error that should be
     * corrected
     */
    public void showError() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // The shake moves the whole widget, header included.
        rootView.startAnimation(shake);
    }

    /**
     * listener interfaces to register a callback when the layout is expanded
     * for viewing contents, and when the layout is opened for editing contents.
     */

    public interface OnViewModeVisibleListener {
        public void onViewModeVisible(View view);
    }

    public interface OnEditModeVisibleListener {
        public void onEditModeVisible(View view);
    }
}
