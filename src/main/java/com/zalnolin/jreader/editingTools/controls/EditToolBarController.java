/*
 * Runs an annotation toolbar. Four tool buttons, each tagged with an integer, share one debounced
 * click handler. It reports the chosen drawing type to the listener, marks that button selected,
 * and toggles a popup with color swatches and a size seek bar. The popup is built lazily on the
 * first tool click and then reused. Its swatches switch between an ink palette and a highlighter
 * palette depending on the active tool. Tool, color index and size live in fields, are reported
 * through OnCloseEditMode callbacks, and are saved to CommandManagersHistory by onConfigChanged.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;

import java.util.ArrayList;

public class EditToolBarController {

	/*
	 * Tool index 2 is the highlighter: it uses the highlighting colors and has no size control.
	 */

	private final int seekBarMinValue = 10;

	/**
	 * Stays null until the first tool click calls createPopup; after that the same window is shown
	 * and dismissed repeatedly.
	 */
	private PopupWindow popupWindow;
	private View popupView;

	/**
	 * Size row of the popup, hidden for the highlighter tool.
	 */
	private LinearLayout dlgEditSizeView;

	final OnCloseEditMode listener;

	private final View toolLayout;
	private final LinearLayout toolsbar;

	/**
	 * The two palettes are indexed in parallel with the popup's swatch children, so the popup must
	 * hold at most four swatches or get() throws IndexOutOfBoundsException.
	 */
	private final ArrayList<Integer> colors = new ArrayList<Integer>();
	private final ArrayList<Integer> colorHightlighting = new ArrayList<Integer>();

	private final Context mContext;
	/**
	 * Tag of the previously clicked tool; -1 makes the very first click take the different-tool
	 * path.
	 */
	protected int lastClicked = -1;
	/**
	 * One index serves both palettes, so switching tools keeps the position: index 3 is
	 * Color.GREEN for ink and the fourth highlighter color for tool 2.
	 */
	private int currentColor = 3; // index into colors, or into colorHightlighting for tool 2
	/**
	 * Set only by SetSelection; decides which palette currentColor resolves against.
	 */
	private int initialSelectedTool = 1;
	/**
	 * Updated only by the seek bar and saved by onConfigChanged.
	 */
	private int currentSize = 16;

	final FMSDebouncingOnClickListener onClick = new FMSDebouncingOnClickListener() {

		@Override
		public void doClick(View v) {
			// Throws NumberFormatException if a button's tag is not an integer string.
			int curProgress = Integer.parseInt(v.getTag().toString());
			// Runs before the popup logic so that initialSelectedTool is already updated when
			// reColoreBoxes resolves the color.
			changeDrawing(curProgress, false);
			// Same tool clicked again toggles the popup. First brush click (lastClicked -1) opens
			// it, the second closes it, and the third opens it again. A different tool always
			// closes the popup and reopens it at the new anchor.
			if (lastClicked == curProgress) {
				if (popupWindow == null || !popupWindow.isShowing()) {
					if (popupWindow == null) {
						createPopup();
					}
					if (!popupWindow.isShowing()) {
						openPopUp(v, curProgress);
					}
				} else {
					popupWindow.dismiss();
				}
			} else {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				if (popupWindow == null) {
					createPopup();
				}
				if (!popupWindow.isShowing()) {
					openPopUp(v, curProgress);
				}
			}
			lastClicked = curProgress;
		}
	};

	public EditToolBarController(Context context, OnCloseEditMode onEditModeCLick, final View toolsView) {
		mContext = context;
		this.listener = onEditModeCLick;

		colorHightlighting.add(Color.rgb(253, 247, 162));
		colorHightlighting.add(Color.rgb(102, 230, 230));
		colorHightlighting.add(Color.rgb(102, 230, 102));
		colorHightlighting.add(Color.rgb(230, 158, 206));

		colors.add(Color.BLACK);
		colors.add(Color.BLUE);
		colors.add(Color.RED);
		colors.add(Color.GREEN);

		toolLayout = toolsView.findViewById(R.id.pdfEditingView);
		toolsbar = (LinearLayout) toolsView.findViewById(R.id.toolsbar);

		if (null != toolsbar) {
			// Consumes every touch on the bar so touches do not reach views underneath.
			toolsbar.setOnTouchListener((v, event) -> true);
		}

		toolLayout.findViewById(R.id.arrow).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.brush).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.rectangle).setOnClickListener(onClick);
		toolLayout.findViewById(R.id.text).setOnClickListener(onClick);

		// Undo and redo start disabled until setUndoEnable or setRedoEnable turns them on.
		toolLayout.findViewById(R.id.redo).setEnabled(false);
		toolLayout.findViewById(R.id.undo).setEnabled(false);

		toolLayout.findViewById(R.id.undo).setOnClickListener(new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				listener.onUndoBtnClick();
			}
		});

		toolLayout.findViewById(R.id.redo).setOnClickListener(new FMSDebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				listener.onRedoBtnClick();
			}
		});

		toolLayout.findViewById(R.id.close).setOnClickListener(new FMSDebouncingOnClickListener() {

			@Override
			public void doClick(View v) {
				// Toggles editing mode through the manager first, then asks the listener to save
				// annotations.
				EditToolBarManager.getInstance(v.getContext()).changeEditingMode();
				if (listener != null)
					listener.onSaveAnnotation();
			}
		});

		// A touch on the tool layout outside the buttons closes the popup; returning false lets
		// the event continue to other handlers.
		toolLayout.setOnTouchListener((v, event) -> {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			return false;
		});
	}

	@SuppressLint("InflateParams")
	private void createPopup() {
		// Casts the context to Activity, so this throws ClassCastException for any other context.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = 0;
		// Uses the shorter screen side so the width is the same in both orientations; for example,
		// 1080x1920 on a phone gives 1080 * 0.65 = 702 px.
		final int screenWidth = Math.min(size.x, size.y);
		if (FMSDevice.isTablet()) {
			width = (int) (screenWidth * 0.5f);
		} else {
			width = (int) (screenWidth * 0.65f);
		}

		final int height = LayoutParams.WRAP_CONTENT;

		LayoutInflater layoutInflater = LayoutInflater.from(mContext);

		if (layoutInflater != null) {
			popupView = layoutInflater.inflate(R.layout.jreader_edit_popup_dlg, null);
			popupWindow = new PopupWindow(popupView, width, height);

			// Controls are wired once here; popupView is kept so reColoreBoxes can repaint the
			// same swatches later.
			initCtrls(popupView);
		}
	}

	private void initCtrls(final View dlgEditView) {
		final LinearLayout boxes = (LinearLayout) dlgEditView.findViewById(R.id.boxes);
		dlgEditSizeView = (LinearLayout) dlgEditView.findViewById(R.id.edit_size);

		// Swatches start in the ink palette; openPopUp repaints them per tool.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			ImageView box = (ImageView) boxes.getChildAt(i).findViewById(R.id.box);
			box.setColorFilter(colors.get(i));
		}

		final SeekBar seekBar = (SeekBar) dlgEditView.findViewById(R.id.figure_size);
		seekBar.setProgress(16);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener is told the offset size before the field is updated.
				listener.onSizeChanged(progress + seekBarMinValue);
				currentSize = progress + seekBarMinValue;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final FMSDebouncingOnClickListener boxClickListener = new FMSDebouncingOnClickListener() {

			@Override
			public void doClick(View v) {
				// Hides every pointer, then shows only the clicked one, so exactly one swatch
				// looks selected.
				for (int k = 0; k < boxes.getChildCount(); k++) {
					final View view = boxes.getChildAt(k);
					ImageView selected = (ImageView) view.findViewById(R.id.pointer);
					selected.setVisibility(View.INVISIBLE);
				}
				ImageView selected = (ImageView) v.findViewById(R.id.pointer);
				selected.setVisibility(View.VISIBLE);
				// The swatch's tag is the palette index, resolved below against the palette of the
				// current tool.
				currentColor = Integer.parseInt(v.getTag().toString());
				Integer color;
				if (initialSelectedTool == 2) {
					color = colorHightlighting.get(currentColor);
				} else {
					color = colors.get(currentColor);
				}
				listener.onChangeColor(color);
				// Choosing a color closes the popup.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		};

		for (int i = 0; i < boxes.getChildCount(); i++) {
			View child = boxes.getChildAt(i);
			child.setOnClickListener(boxClickListener);
			// Pre-selects swatch 3 to match the default currentColor of 3.
			if (i == 3) {
				ImageView selected = (ImageView) child.findViewById(R.id.pointer);
				selected.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Types 0 to 3 are forwarded to the listener; any other value skips the listener but still
	 * reaches SetSelection.
	 */
	protected void changeDrawing(int type, boolean isLast) {
		switch (type) {
		case 0:
			listener.onDrawingChange(0, isLast);
			break;
		case 1:
			listener.onDrawingChange(1, isLast);
			break;
		case 2:
			listener.onDrawingChange(2, isLast);
			break;
		case 3:
			listener.onDrawingChange(3, isLast);
			break;
		}
		SetSelection(type);
	}

	protected void openPopUp(final View valueTV, int curProgres) {
		// The highlighter has no size control, so the size row is removed from the layout.
		if (curProgres == 2) { // hightlighting
			dlgEditSizeView.setVisibility(View.GONE);
		} else {
			dlgEditSizeView.setVisibility(View.VISIBLE);
		}
		final int[] location = new int[2];
		// If the lookup throws, location stays at {0, 0} and the popup is placed relative to the
		// top of the screen.
		try {
			valueTV.getLocationOnScreen(location);
		} catch (NullPointerException npe1) {
			npe1.printStackTrace();
		}
		final Rect anchorRect = new Rect();
		anchorRect.left = location[0];
		anchorRect.top = location[1];
		anchorRect.right = anchorRect.left + valueTV.getWidth();
		anchorRect.bottom = anchorRect.top + valueTV.getHeight();
		if (curProgres == 2) { // hightlighting
			reColoreBoxes(curProgres);
			// x places the popup's right edge just left of the toolbar. With anchor top 400 and
			// height 100, the highlighter popup sits at y = 350 and the other tools at y = 300.
			popupWindow.showAtLocation(toolLayout, Gravity.TOP | Gravity.RIGHT, toolsbar.getWidth() - 2,
					anchorRect.top - valueTV.getHeight() / 2);
		} else {
			reColoreBoxes(curProgres);
			popupWindow.showAtLocation(toolLayout, Gravity.TOP | Gravity.RIGHT, toolsbar.getWidth() - 2, anchorRect.top
					- valueTV.getHeight());
		}
	}

	/**
	 * Repaints swatches for the given tool, then re-sends the current color resolved against
	 * initialSelectedTool, which changeDrawing has already set to the same tool.
	 */
	private void reColoreBoxes(int curProgres) {
		LinearLayout boxes = (LinearLayout) popupView.findViewById(R.id.boxes);
		if (curProgres == 2) {
			for (int i = 0; i < boxes.getChildCount(); i++) {
				ImageView box = (ImageView) boxes.getChildAt(i).findViewById(R.id.box);
				box.setColorFilter(colorHightlighting.get(i));
			}
		} else {
			for (int i = 0; i < boxes.getChildCount(); i++) {
				ImageView box = (ImageView) boxes.getChildAt(i).findViewById(R.id.box);
				box.setColorFilter(colors.get(i));
			}
		}
		Integer color;
		if (initialSelectedTool == 2) {
			color = colorHightlighting.get(currentColor);
		} else {
			color = colors.get(currentColor);
		}
		listener.onChangeColor(color);
	}

	/**
	 * Assumes toolbar children are ordered like the tool tags; child i is selected only when i
	 * equals selectIdx, so a value outside the range deselects every child.
	 */
	private void SetSelection(int selectIdx) {
		initialSelectedTool = selectIdx;
		for (int i = 0; i < toolsbar.getChildCount(); i++) {
			View child = toolsbar.getChildAt(i);
			child.setSelected(i == selectIdx);
		}
	}

	public interface OnCloseEditMode {

		public void onChangeColor(int color);

		public void onSizeChanged(int progress);

		public void onDrawingChange(int type, boolean isLast);

		public void onSaveAnnotation();

		public void onRefreshBtnState();

		public void onUndoBtnClick();

		public void onRedoBtnClick();

	}

	/**
	 * Entering edit mode always resets to tool 1 and refreshes the undo and redo buttons through
	 * the listener.
	 */
	public void setVisibleEditingTools() {
		changeDrawing(1, false);
		listener.onRefreshBtnState();
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Starts the slide-in from one parent width to the right before making the layout visible.
		toolLayout.startAnimation(inFromRightAnimation());
		toolLayout.setVisibility(View.VISIBLE);
		toolLayout.bringToFront();
	}

	public void hideVisibleEditingTools() {
		toolLayout.startAnimation(outToRightAnimation());
		toolLayout.setVisibility(View.GONE);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		// Both slide animations run for 500 ms and accelerate.
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public void setUndoEnable(boolean flag) {
		toolLayout.findViewById(R.id.undo).setEnabled(flag);
	}

	public void setRedoEnable(boolean flag) {
		toolLayout.findViewById(R.id.redo).setEnabled(flag);
	}

	public void updateUndoRedoBtns() {
		listener.onRefreshBtnState();
	}

	/**
	 * Closes the popup, then stores the tool, the color resolved from the matching palette, and
	 * the size for later restoration.
	 */
	public void onConfigChanged() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		Integer color;
		if (initialSelectedTool == 2) {
			color = colorHightlighting.get(currentColor);
		} else {
			color = colors.get(currentColor);
		}
		CommandManagersHistory.getInstance(mContext).saveDrawingState(initialSelectedTool, color, currentSize);
	}

	public int getInitialSelectedTool() {
		return initialSelectedTool;
	}

}// end EditToolBarController
