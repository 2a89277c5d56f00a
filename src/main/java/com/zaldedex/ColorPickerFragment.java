/*
 * Edits one color of a list with a ColorPicker view and sends the picked color to connected
 * devices as it changes. The position and starting color arrive in the arguments. The first change
 * switches every connected device to a solid-color effect, and later changes are sent at most once
 * per 100 ms, apart from the release. Tapping Done or touching outside the picker pops this
 * fragment and reports the position and final color to the parent ColorPickerMainFragment.
 */
package com.zaldedex;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.colorpicker.ColorPicker;
import com.zaldedex.views.colorpicker.IColorChangeListener;
import com.zaldedex.views.colorpicker.IOutsideListener;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexTypes;

public class ColorPickerFragment extends BaseFragment implements IOutsideListener {

	private int mCurrentPosition;
	private int mCurrentColor;
	private ColorPicker mColorPicker;
	private Button mDoneBtn;
	private ColorPickerMainFragment mColorPickerMainFragment;
	/**
	 * Volatile flag, true when the next change may be sent at once. It is set in onCreate, cleared
	 * after each send, and set again once the 100 ms window has passed.
	 */
	private volatile boolean mIsCanWrite;
	/**
	 * Time in ms before which changes are held back. Each send and the activation move it 100 ms
	 * ahead.
	 */
	private long mNextChangeAllowed;
	/**
	 * Ensures setColorPickerActivated runs only on the first reported change.
	 */
	private boolean initialSet = false;

	public static ColorPickerFragment newInstance(final int position, final int currentColor) {

		return new ColorPickerFragment(position, currentColor);
	}

	private ColorPickerFragment(final int currentPosition, final int currentColor) {

		final Bundle args = new Bundle();
		args.putInt("position", currentPosition);
		args.putInt("color", currentColor);
		setArguments(args);
	}

	/**
	 * The latest reported color, or the argument color until the picker reports one.
	 */
	public int getCurrentColor() {

		return mCurrentColor;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The parent must be a ColorPickerMainFragment, because performDoneAction reports to it.
		mColorPickerMainFragment = ((ColorPickerMainFragment) getParentFragment());
		mIsCanWrite = true;
		final Bundle bundle = getArguments();
		mCurrentColor = bundle.getInt("color");
		mCurrentPosition = bundle.getInt("position");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_color_picker, container, false);
		return view;
	}

	@Override
	public void onOutsideTouched(final float x, final float y) {

		performDoneAction();
	}

	@Override
	protected void initViews(final View rootView) {

		mColorPicker = rootView.findViewById(R.id.cp_color_selector);
		mDoneBtn = rootView.findViewById(R.id.btn_done);
		mColorPicker.setCurrentColor(mCurrentColor);
		mColorPicker.setOutsideListener(this);
		// The Done text shows the current color and follows each change.
		mDoneBtn.setTextColor(mCurrentColor);
		mColorPicker.setColorChangeListener(new IColorChangeListener() {

			@Override
			public void onChangeColor(int color) {

				// The picker reports an unchanged color only when it re-sends it on release.
				final boolean isRelease = color == mCurrentColor;
				mCurrentColor = color;
				mDoneBtn.setTextColor(mCurrentColor);
				if (!initialSet) {
					initialSet = true;
					setColorPickerActivated();
				}
				// The first change is sent at once, and later changes at most once per 100 ms: a
				// change inside the window is not sent, the first one after it is. The release is
				// always sent, so the device ends at the picked color.
				if (mNextChangeAllowed < System.currentTimeMillis()) {
					mIsCanWrite = true;
				}
				if (mIsCanWrite || isRelease) {
					// Example: a send at 1000 ms sets the window to 1100. A change at 1050 is
					// dropped unless it is the release, and a change at 1101 is sent.
					mNextChangeAllowed = System.currentTimeMillis() + 100;
					mIsCanWrite = false;
					AppUtilMethods.updateColorOnDevice(color);
				}
			}

			@Override
			public void setColorPickerActivated() {
				// Runs before the first send and moves the window ahead, but the first change
				// still goes out because mIsCanWrite is still true from onCreate.
				mNextChangeAllowed = System.currentTimeMillis() + 100;
				// Each connected device is set to the solid-color effect with speed 0 and color
				// values 0 before picked colors are streamed.
				for (final ZaldedexDevice device : ZaldedexManager.getInstance()
						.getConnectedDevices()) {
					device.sendEffect(ZaldedexTypes.LpyEffectEnum.LpyEffect_SolidColor);
					device.sendSpeed(0);
					device.sendColor(0);
					device.sendColor(0, -1);
				}
			}
		});
		final AnimatorSet animSet = new AnimatorSet();
		// A short scale pulse plays when the picker appears, going from 1 to 0.95, 1.01, 0.99 and
		// back to 1 on both axes over 800 ms.
		animSet.playTogether(
				ObjectAnimator.ofFloat(mColorPicker, View.SCALE_X, 1.f, .95f, 1.01f, .99f, 1.f),
				ObjectAnimator.ofFloat(mColorPicker, View.SCALE_Y, 1.f, .95f, 1.01f, .99f, 1.f));
		animSet.setDuration(800L);
		animSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animSet.start();
		mDoneBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
		case R.id.btn_done:
			performDoneAction();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void performDoneAction() {

		// The back stack is popped before the result is reported. If the picker never reported a
		// change, the argument color is returned.
		getFragmentManager().popBackStack();
		mColorPickerMainFragment.performDoneAction(mCurrentPosition, mCurrentColor);
	}

}
