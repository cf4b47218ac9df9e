/*
 * Shows a PDF in a paging document view with an overlay holding a bottom menu, a horizontal
 * thumbnail strip and a fading page-number label. onCreate opens the file named by a VIEW intent
 * and finishes the activity if that fails or the file needs a password. createUI then builds the
 * views around the render manager. Each page change goes from the view's onMoveToChild through a
 * Handler message to the label and the thumbnail highlight. Two Timers hide the label and the
 * strip after three seconds, and resource strings choose between timer-driven and manual toggling.
 */
package com.zalnolin.jreader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.MenuController;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;

import java.util.Timer;
import java.util.TimerTask;

public class BasePdfReaderActivity extends Activity implements MenuController.iOnNextPrevListener, PDFRenderManager.iCatchOutOfMemory {
    ///<editor-fold desc="Variable declaration">
    private static final String TAG = "BasePdfReaderActivity";

    /**
     * Set in onCreate and also assigned inside openFile; every UI method here checks or
     * dereferences it, and onDestroy nulls it.
     */
    private PDFRenderManager core;
    private ReaderView docView;
    private Timer previewDisappearanceTimer;
    private Timer menuDisappearanceTimer;
    private PDFPageAdapter mDocViewAdapter;
    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private FrameLayout mPreviewBarHolder;
    private View buttonsView;
    /**
     * Tracks whether the thumbnail strip is shown, so that hideThumbMenu only animates it out
     * once.
     */
    private boolean isThumbMenuVisible = false;
    private TextView labelPageNum;
    private LinearLayout LayoutPageLable;
    private boolean isLableVisible = false;

    ///</editor-fold>
    private MenuController bottomMenu;
    /**
     * Read from the intent extra "isLandscapeTwoPage"; when true, rotations rescale the page
     * through makeAccordingChangesInPage.
     */
    private boolean isLandscapeTwoPage = false;
    /**
     * Stays 1 until the first landscape rotation computes it, so the landscape ratio is worked out
     * only once.
     */
    private float scaleFactor = 1;
    private int height;
    private int width;
    /**
     * Application-area height from getMetrics, as opposed to height and width, which come from the
     * real display size.
     */
    private int initialHeight = 0;

    ///<editor-fold desc="Override Methods">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPdfCore returns null for a non-VIEW intent, a missing URI, an open failure or a
        // password-protected file, and each of these ends the activity.
        core = getPdfCore(savedInstanceState);
        if (core == null) {
            finish();
        } else {
            Bundle data = getIntent().getExtras();
            if (data != null && data.containsKey("isLandscapeTwoPage")) {
                isLandscapeTwoPage = data.getBoolean("isLandscapeTwoPage");
            }
           int orientation =  getResources().getConfiguration().orientation;
        }
    }

    protected RelativeLayout createUI(Bundle savedInstanceState) {
        if (core == null) {
            return null;
        }

        // Now create the UI.
        // First create the document view

        docView = new DocumentReaderView(this) {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With timers off, a double tap toggles the thumbnail strip; with timers on, it
                // toggles the bottom menu and always hides the strip.
                if (!getString(R.string.pdf_timers_enable).equals("1")) {
                    if (isThumbMenuVisible) {
                        hideThumbMenu();
                    } else {
                        showThumbMenu();
                    }
                } else {
                    bottomMenu.showHideMenu();
                    hideThumbMenu();
                }
                return true;
            }

            @Override
            public void onMoveToChild(View view, int i) {
                // Guards against page moves that arrive after onDestroy has cleared core.
                if (core == null)
                    return;
                super.onMoveToChild(view, i);
                setCurrentlyViewedPreview();
                // The label text is the 1-based view index as a string; handlerShowLable parses it
                // back into an int, so index 4 becomes "5".
                Message msg = new Message();
                msg.obj = String.valueOf(i + 1);
                handlerShowLable.sendMessage(msg);
            }
        };
        mDocViewAdapter = new PDFPageAdapter(this, core);
        docView.setAdapter(mDocViewAdapter);

        // Must run before buttonsView is added to the layout, because this call inflates it.
        makeAdditionalOverlayView();

        docView.setDisplayedViewIndex(0);

        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(docView);

        layout.addView(buttonsView);
        // Real display size including system bars; makeAccordingChangesInPage uses the smaller
        // side as the page's fitted width.
        Point metrics = getDisplaySize(this);
        height =  metrics.y;
        width = metrics.x;

        DisplayMetrics metrics2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics2);
        initialHeight =  metrics2.heightPixels;

        Bundle data1 = this.getIntent().getExtras();
        if(data1 != null && data1.containsKey("name")) {
            String title = data1.getString("name");
            setTitle(title);
        }

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideLableView();
        // Only two-page mode recomputes the zoom; docView.onConfigurationChanged still runs in
        // every case.
        if(isLandscapeTwoPage) {
            makeAccordingChangesInPage(newConfig);
        }
        docView.onConfigurationChanged();
        // Collapses the bottom menu after a rotation if it was open; this relies on createUI
        // having set docView and bottomMenu.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bottomMenu.isVisible())
                    bottomMenu.showHideMenu();
            }
        });
    }
    /**
     * Carries the current zoom across a rotation by converting it with a ratio between the fitted
     * page height and the view height, then clamps the result to at least 1.
     */
    private void makeAccordingChangesInPage(Configuration newConfig) {
        float scale = docView.getScaleValue();
        Log.v("get scale", " scale=" + scale);
        boolean isLandscapeMode = false;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscapeMode = true;
            // Example: a vertical page of 600x800 on a display whose smaller side is 1080 gives
            // sf2 = 1080*800/600 = 1440, which is then divided by the effective view height.
            if(scaleFactor == 1) {
                PointF size = mDocViewAdapter.getVerticalPageSize();
                float sf1 = size.y;
                float sf2 = size.x;
                int minSize = Math.min(height, width);
                sf2 = minSize * sf1 / sf2;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int temp = metrics.heightPixels;
                // The divisor subtracts the height difference between the startup metrics and the
                // current metrics from the smaller of the two, giving the usable view height.
                scaleFactor = sf2 /(Math.min(initialHeight,temp) -(Math.max(initialHeight,temp)-docView.getHeight())) ;
            }
            if(scale >1.0d) {
                scale = scale *scaleFactor;
            }
        } else {
            // In portrait the horizontal page size is used with its width halved to get one page
            // of the spread; a 1200x800 spread at minSize 1080 gives 1080*800/600 = 1440.
            PointF size = mDocViewAdapter.getHorizontalPageSize();
            float sf1 = size.y;
            float sf2 = size.x /2;
            int minSize = Math.min(height, width);
            sf2 = minSize * sf1 / sf2;
            scaleFactor = sf2/docView.getHeight();
            if(scale >1.0d) {
                scale = scale / scaleFactor;
            }
        }
        // Zoom is never allowed below 1, so shrinking during a rotation cannot leave the page
        // smaller than fit-to-screen.
        if(scale <1.0f){
            scale = 1.0f;
        }
        Log.v("get scale", " scale=" + scale);
        // Hands the same core back to the adapter before the view rebuilds its pages for the new
        // orientation.
        mDocViewAdapter.setCore(core);
        docView.updateAdapterConfigChanged(true,scale,isLandscapeMode);
    }

    void makeAdditionalOverlayView() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; createUI adds it to the root RelativeLayout afterwards.
        buttonsView = inflater.inflate(R.layout.jreader_buttons, null);
        bottomMenu = new MenuController(this, buttonsView, this);

        mPreviewBarHolder = (FrameLayout) buttonsView.findViewById(R.id.PreviewBarHolder);
        labelPageNum = (TextView) buttonsView.findViewById(R.id.TextViewMessage);
        LayoutPageLable = (LinearLayout) buttonsView.findViewById(R.id.LayoutPageLabel);

        RecyclerView thumbnailRecyclerView = new RecyclerView(this);
        LinearLayoutManager thumbnailLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        thumbnailRecyclerView.setLayoutManager(thumbnailLayoutManager);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        thumbnailRecyclerView.setLayoutParams(layoutParams);
        // Tapping a thumbnail jumps the document view to that position and then toggles the strip
        // through onThumbMenuClick.
        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this, core, position -> {
            docView.setDisplayedViewIndex(position);
            onThumbMenuClick();
        });
        thumbnailRecyclerView.setAdapter(pdfPreviewPagerAdapter);
        mPreviewBarHolder.addView(thumbnailRecyclerView);

        // Without bottom buttons, the button table is removed and the strip keeps its default
        // visibility, so the flag is set to true to match.
        if (!getString(R.string.pdf_bottom_buttons_present).equals("1")) {
            View view = buttonsView.findViewById(R.id.TableLayout01_PDFVIewSection);
            view.setVisibility(View.GONE);
            isThumbMenuVisible = true;
        } else {
            // With bottom buttons, the strip starts invisible and only appears through
            // showThumbMenu.
            mPreviewBarHolder.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Pressing the options key toggles the custom bottom menu before the platform menu is
        // prepared.
        bottomMenu.showHideMenu();
        return super.onPrepareOptionsMenu(menu);
    }


    ///</editor-fold>

    ///<editor-fold desc="Functional helper methods">

    private PDFRenderManager getPdfCore(Bundle savedInstanceState) {
        PDFRenderManager core = null;
        Intent intent = getIntent();
        // Only VIEW intents are handled; any other action leaves core null, and the activity then
        // finishes.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            Uri uri = intent.getData();
            if (uri != null) {
                // Media-store file URIs are resolved to a file path through the "_data" column; if
                // the cursor is null or empty, the original URI is kept.
                if (uri.toString().startsWith("content://media/external/file")) {

                    Cursor cursor = this.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String filePath = cursor.getString(0);
                            uri = Uri.parse(filePath);
                        }
                        cursor.close();
                    }
                }
                // The encoded path is decoded so that escaped characters such as %20 match the
                // name on disk.
                String filePath = Uri.decode(uri.getEncodedPath());
                core = openFile(filePath);
            }
        }
        // Password-protected files are rejected here, so onCreate finishes instead of prompting.
        if (core != null && core.needsPassword()) {
            return null;
        }

        return core;
    }

    private PDFRenderManager openFile(String path) {
        Log.d(TAG, "Trying to open " + path);
        try {
            // Any exception from the constructor is logged and turned into a null result.
            core = new PDFRenderManager(path, this);
        } catch (Exception e) {
            Log.e(TAG, "get core failed", e);
            return null;
        }
        return core;
    }

    private void setCurrentlyViewedPreview() {
        int position = docView.getDisplayedViewIndex();
        // In two-page mode, view index n covers pages 2n-1 and 2n, so index 3 highlights position
        // 5 and index 0 gives -1, which is clamped to 0.
        if (core.getDisplayPages() == 2) {
            position = position * 2 - 1;
        }
        if (position == -1)
            position = 0;
        pdfPreviewPagerAdapter.setCurrentlyViewing(position);
    }

    private String castTotextLabel(int index) {
        String result = "";
        {
            // Zero-pads to three digits: 7 becomes "007", 42 becomes "042", and 123 stays "123".
            if (index < 10) {
                result = "00" + (index);
            } else if (index < 100) {
                result = "0" + (index);
            } else {
                result = "" + (index);
            }
        }
        return result;
    }

    public void showLableView(String lableString) {
        labelPageNum.setText(lableString);
        // Fades in over 200 ms; setFillAfter keeps the label visible after the animation ends.
        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(200);
        animation1.setFillAfter(true);
        LayoutPageLable.startAnimation(animation1);
        // Restarts the three-second countdown that posts to handlerHideLable.
        menuDisappearanceTimerRun();
        isLableVisible = true;
    }

    public void hideLableView() {
        if (isLableVisible) {
            AlphaAnimation animation1 = new AlphaAnimation(1f, 0.0f);
            animation1.setDuration(500);
            animation1.setFillAfter(true);
            LayoutPageLable.startAnimation(animation1);
            isLableVisible = false;
        }
    }

    /**
     * Receives the timer's message on the main thread, where view animations must run, and stops
     * the timer before fading the label.
     */
    public final Handler handlerHideLable = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (menuDisappearanceTimer != null)
                menuDisappearanceTimer.cancel();
            hideLableView();
            return false;
        }
    });

    /**
     * In two-page mode, a value of 3 shows "005/006" while temp + 1 is below countPages; otherwise
     * it shows only "005".
     */
    public final Handler handlerShowLable = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (menuDisappearanceTimer != null)
                    menuDisappearanceTimer.cancel();
                // The value is the 1-based view index sent by onMoveToChild.
                int temp = Integer.parseInt(msg.obj.toString());
                int displayPages = core.getDisplayPages();
                if (displayPages == 1) {
                    showLableView(castTotextLabel(temp));
                } else {
                    if (temp + 1 < core.countPages()) {
                        showLableView(castTotextLabel(temp * 2 - 1) + "/" + castTotextLabel(temp * 2));
                    } else {
                        showLableView(castTotextLabel(temp * 2 - 1));
                    }
                }
            }
        }
    };

    private void previewDisappearanceTimerRun() {
        // Cancelling first keeps only one pending hide, so each call restarts the three seconds.
        if (previewDisappearanceTimer != null)
            previewDisappearanceTimer.cancel();
        // When timers are disabled, no auto-hide is scheduled and the strip stays until toggled.
        if (getString(R.string.pdf_timers_enable).equals("1")) {

            previewDisappearanceTimer = new Timer();
            previewDisappearanceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, so the view changes are posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideThumbMenu();
                            bottomMenu.showHideMenu();
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Cancels any pending hide and schedules a new one, so rapid page turns keep the label visible
     * until three seconds after the last turn.
     */
    private void menuDisappearanceTimerRun() {
        if (menuDisappearanceTimer != null)
            menuDisappearanceTimer.cancel();
        menuDisappearanceTimer = new Timer();
        menuDisappearanceTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                handlerHideLable.sendEmptyMessage(0);
                                            }
                                        }
                , 3000);
    }

    void showThumbMenu() {
        if (core == null)
            return;
        if (pdfPreviewPagerAdapter != null)
            pdfPreviewPagerAdapter.notifyDataSetChanged();
        isThumbMenuVisible = true;
        previewDisappearanceTimerRun();
        setCurrentlyViewedPreview();
        // Slides the strip up from one holder height below its place over 200 ms; it is made
        // visible when the animation starts.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, mPreviewBarHolder.getHeight(), Animation.ABSOLUTE, 0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPreviewBarHolder.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mPreviewBarHolder.startAnimation(translateAnimation);

    }

    void hideThumbMenu() {
        if (isThumbMenuVisible) {
            // Slides the strip down by its own height; the flag is cleared at once, so a second
            // call before the animation ends does nothing.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mPreviewBarHolder.getHeight());
            translateAnimation.setDuration(200);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPreviewBarHolder.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPreviewBarHolder.startAnimation(translateAnimation);
            isThumbMenuVisible = false;
        }
    }

    @Override
    public void onNextClick() {
        docView.moveToNext();
    }

    @Override
    public void onPrevClick() {
        docView.moveToPrevious();
    }

    @Override
    public void onThumbMenuClick() {
        // Toggling by thumbnail or menu button works only in timer mode; showing the strip also
        // cancels the bottom menu's own timer so the two do not hide at different times.
        if (getString(R.string.pdf_timers_enable).equals("1")) {
            if (!isThumbMenuVisible) {
                showThumbMenu();
                bottomMenu.cancelMenuTimer();
            } else {
                hideThumbMenu();
            }
        }
    }

    ///</editor-fold>

    @Override
    public void onDestroy() {
        // Releases the render manager and drops the adapters that hold it, so later callbacks see
        // core as null and return early.
        if (core != null)
            core.onDestroy();
        core = null;
        pdfPreviewPagerAdapter = null;
        mDocViewAdapter = null;
        super.onDestroy();
        System.gc();
    }

    private Point getDisplaySize(final Context context) {
        final Point point = new Point();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics reports the full display, including system bars; if the window
            // service is null, the point stays 0,0.
            display.getRealMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        }
        return point;
    }

    @Override
    public void catchOutOfMemoryException(int pageNumToShow) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {


                          }
                      }
        );

    }

}
