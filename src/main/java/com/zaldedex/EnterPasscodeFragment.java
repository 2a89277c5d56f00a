/*
 * Collects a four-digit PIN on a numpad and uses it in one of three flows picked by the from
 * string given to newInstance. The slots mCountOne to mCountFour fill in order through
 * setOnNumberClick and empty in reverse through setOnBackClick, and the four small circle images
 * mirror which slots are set. On done, the lock-icon flow keeps the PIN in the static sPrePasscode
 * and pushes a second instance in confirm mode. The confirm flow compares against that PIN and
 * sends it to the device, while the connect flow sends the PIN as an unlock key. The device
 * observer set in onResume reacts to the lock status that comes back, and a delayed timer asks for
 * a forced lock read when no status has arrived.
 */
package com.zaldedex;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.CustomFontButton;
import com.zaldedex.views.CustomFontTextView;
import com.lanviro.libZaldedex.IZaldedexDeviceObserver;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;

import java.util.Timer;
import java.util.TimerTask;

public class EnterPasscodeFragment extends BaseFragment{
    /**
     * Static so that the confirm screen, which is a separate instance, can read the PIN entered on
     * the lock-icon screen; nothing in this class clears it.
     */
    private static String sPrePasscode = "";

    private CustomFontTextView mPasscodeHeadTV;
    private CustomFontTextView mOneCircleTV;
    private CustomFontTextView mTwoCircleTV;
    private CustomFontTextView mThreeCircleTV;
    private CustomFontTextView mFourCircleTV;
    private CustomFontTextView mFiveCircleTV;
    private CustomFontTextView mSixCircleTV;
    private CustomFontTextView mSevenCircleTV;
    private CustomFontTextView mEightCircleTV;
    private CustomFontTextView mNineCircleTV;
    private CustomFontTextView mZeroCircleTV;
    private RelativeLayout mBackRL;
    private ImageView mPasswordOneIV;
    private ImageView mPasswordTwoIV;
    private ImageView mPasswordThreeIV;
    private ImageView mPasswordFourIV;
    private CustomFontButton mDoneBtn;
    private TextView mSwitchHeadingTV;
    private Switch mOnOffSwitch;
    private LinearLayout smallCircleLay;
    private LinearLayout numPadLay;
    /**
     * Compared against "from_adapter_lock_icon", "from_adapter_connect_icon" and
     * "from_enter_passcode" to choose the heading, the switch visibility, the done action and how
     * lock status is handled.
     */
    private final String mFromScreen;
    private final ZaldedexDevice zaldedexDevice;
    /**
     * Created by startTimer and cancelled and nulled by stopTimerTask, so it is non-null only
     * while a forced read may still be pending.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Each slot holds one digit as a string, or null while empty. Slots fill from one to four and
     * empty from four to one, so a null slot means every later slot is null as well.
     */
    private String mCountOne;
    private String mCountTwo;
    private String mCountThree;
    private String mCountFour;
    /**
     * Set as soon as any lock status arrives; the delayed check after a connect-flow unlock reads
     * it to decide whether to schedule a forced lock read.
     */
    private boolean mResponseCheck;

    /**
     * Instances come only from newInstance. dev is cast here, so anything but a ZaldedexDevice
     * throws ClassCastException at creation.
     */
    private EnterPasscodeFragment(Object dev, String from)
    {
        zaldedexDevice = (ZaldedexDevice)dev;
        mFromScreen = from;
    }

    /**
     * This is the only way to create the fragment. If from matches none of the flow strings,
     * initViews leaves the heading and switch untouched and done does nothing with a full PIN.
     */
    public static EnterPasscodeFragment newInstance(Object dev, String from)
    {
        EnterPasscodeFragment enterPasscodeFragment = new EnterPasscodeFragment(dev, from);
        return enterPasscodeFragment;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment's handler as the device observer on each resume, so lock status
        // reports reach the screen that is currently showing.
        zaldedexDevice.setObserver(new IZaldedexDeviceObserver() {

            @Override
            public void lockStatusDidUpdate(final ZaldedexDevice device, final boolean isLocked) {
                // Recording the response first stops the 2000 ms delayed check from starting a
                // forced read, and stopTimerTask cancels a read that is already scheduled.
                mResponseCheck = true;
                stopTimerTask();
                // The callback can arrive after the fragment has left its manager, and without
                // this guard the popBackStack calls below would throw NullPointerException.
                if(getFragmentManager() == null){return;}
                // Lock-icon flow: a locked report closes this screen, while an unlocked report
                // leaves it open.
                if("from_adapter_lock_icon".equals(mFromScreen) && isLocked){
                    getFragmentManager().popBackStack();
                }else if(mFromScreen == sPrePasscode){

                }else if("from_adapter_connect_icon".equals(mFromScreen) && !isLocked){
                    // Connect flow, unlocked: the PIN was accepted, so any effect chosen earlier
                    // is sent to the device before the screen closes.
                    if (ZaldedexApplication.zaldedexEffect != null) {
                        AppUtilMethods.sendEffectToDevice(ZaldedexApplication.zaldedexEffect);
                    }
                    getFragmentManager().popBackStack();
                }else if("from_adapter_connect_icon".equals(mFromScreen) && isLocked){
                        getActivity().runOnUiThread(new Runnable() {
                        	@Override public void run() {
			                    ZaldedexManager.getInstance().disconnectZaldedex(device);
                                getFragmentManager().popBackStack();
                                onWrongPIN();
                            }
                        });
                }
            }
        });
    }
    /**
     * Shows a toast telling the user the PIN was incorrect.
     */
    private void onWrongPIN()
    {
        Toast.makeText(mZaldedexActivity, mZaldedexActivity.getResources().getString(R.string.toast_incorrect_pin), Toast.LENGTH_SHORT).show();
    }

    /**
     * This method will be called once the view gets inflated.
     * @param rootView
     */
    @Override
    protected void initViews(View rootView) {
        mOneCircleTV = rootView.findViewById(R.id.tv_passcode_one_number);
        mTwoCircleTV = rootView.findViewById(R.id.tv_passcode_two_number);
        mThreeCircleTV = rootView.findViewById(R.id.tv_passcode_three_number);
        mFourCircleTV = rootView.findViewById(R.id.tv_passcode_four_number);
        mFiveCircleTV = rootView.findViewById(R.id.tv_passcode_five_number);
        mSixCircleTV = rootView.findViewById(R.id.tv_passcode_six_number);
        mSevenCircleTV = rootView.findViewById(R.id.tv_passcode_seven_number);
        mEightCircleTV = rootView.findViewById(R.id.tv_passcode_eight_number);
        mNineCircleTV = rootView.findViewById(R.id.tv_passcode_nine_number);
        mZeroCircleTV = rootView.findViewById(R.id.tv_passcode_zero_number);
        mPasscodeHeadTV = rootView.findViewById(R.id.tv_enter_passcode_head);
        mBackRL = rootView.findViewById(R.id.rl_back_number);
        mPasswordOneIV = rootView.findViewById(R.id.iv_small_circle_one);
        mPasswordTwoIV = rootView.findViewById(R.id.iv_small_circle_two);
        mPasswordThreeIV = rootView.findViewById(R.id.iv_small_circle_three);
        mPasswordFourIV = rootView.findViewById(R.id.iv_small_circle_four);
        mDoneBtn = rootView.findViewById(R.id.btn_done);
        mSwitchHeadingTV = rootView.findViewById(R.id.tv_enter_passcode_head_1);
        mOnOffSwitch = rootView.findViewById(R.id.sw_on_off);
        smallCircleLay = rootView.findViewById(R.id.ll_small_circle);
        numPadLay = rootView.findViewById(R.id.ll_numpad);

        // Every digit, the back key, the four PIN circles and done all route to onClick. The
        // circles have no case there and fall through to default.
        mOneCircleTV.setOnClickListener(this);
        mTwoCircleTV.setOnClickListener(this);
        mThreeCircleTV.setOnClickListener(this);
        mFourCircleTV.setOnClickListener(this);
        mFiveCircleTV.setOnClickListener(this);
        mSixCircleTV.setOnClickListener(this);
        mSevenCircleTV.setOnClickListener(this);
        mEightCircleTV.setOnClickListener(this);
        mNineCircleTV.setOnClickListener(this);
        mZeroCircleTV.setOnClickListener(this);
        mBackRL.setOnClickListener(this);
        mPasswordOneIV.setOnClickListener(this);
        mPasswordTwoIV.setOnClickListener(this);
        mPasswordThreeIV.setOnClickListener(this);
        mPasswordFourIV.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
        // The switch is set on before its listener is attached, so this initial state sends no
        // PIN.
        mOnOffSwitch.setChecked(true);
        mOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    smallCircleLay.setVisibility(View.VISIBLE);
                    numPadLay.setVisibility(View.VISIBLE);
                    mPasscodeHeadTV.setVisibility(View.VISIBLE);
                } else {
                    smallCircleLay.setVisibility(View.GONE);
                    numPadLay.setVisibility(View.GONE);
                    mPasscodeHeadTV.setVisibility(View.GONE);
                    // Turning the switch off hides the pad and the heading and immediately sends
                    // the fixed "0000" PIN. Turning it back on only shows the views again.
                    AppUtilMethods.sendUnlockPin(zaldedexDevice,"0000");
                }
            }
        });
        // matches with these plain literals works as an equality test. Confirm and lock-icon modes
        // show the switch, but connect mode hides it, so there it stays checked.
        if(mFromScreen.matches("from_enter_passcode")) {
            mSwitchHeadingTV.setVisibility(View.VISIBLE);
            mOnOffSwitch.setVisibility(View.VISIBLE);
            mPasscodeHeadTV.setText(R.string.txt_enter_cnfrm_passcode);
        } else if (mFromScreen.matches("from_adapter_connect_icon")) {
            mSwitchHeadingTV.setVisibility(View.GONE);
            mOnOffSwitch.setVisibility(View.GONE);
            mPasscodeHeadTV.setText(R.string.txt_enter_passcode);
        } else if(mFromScreen.matches("from_adapter_lock_icon")) {
            mSwitchHeadingTV.setVisibility(View.VISIBLE);
            mOnOffSwitch.setVisibility(View.VISIBLE);
            mPasscodeHeadTV.setText(R.string.txt_enter_new_passcode);
        }
    }

    /**
     * This method handles functionality when the
     * device back key is pressed.
     */
    @Override
    public void onBackPressed() {
        // Pressing the back key on this screen drops the device connection in every flow.
        ZaldedexManager.getInstance().disconnectZaldedex(zaldedexDevice);
    }

    /**
     * This method provide click listeners
     * over the clickable views
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.tv_passcode_one_number:
                setOnNumberClick(1);
            break;

            case R.id.tv_passcode_two_number:
                setOnNumberClick(2);
            break;

            case R.id.tv_passcode_three_number:
                setOnNumberClick(3);
            break;

            case R.id.tv_passcode_four_number:
                setOnNumberClick(4);
            break;

            case R.id.tv_passcode_five_number:
                setOnNumberClick(5);
            break;

            case R.id.tv_passcode_six_number:
                setOnNumberClick(6);
            break;

            case R.id.tv_passcode_seven_number:
                setOnNumberClick(7);
            break;

            case R.id.tv_passcode_eight_number:
                setOnNumberClick(8);
            break;

            case R.id.tv_passcode_nine_number:
                setOnNumberClick(9);
            break;

            case R.id.tv_passcode_zero_number:
                setOnNumberClick(0);
            break;

            case R.id.rl_back_number:
                setOnBackClick();
            break;
            case R.id.btn_done:
                // Done acts on the PIN only when all four slots are filled; with any slot empty it
                // goes to the else branch below.
                if(mCountOne != null && mCountTwo != null && mCountThree != null && mCountFour != null)
                {
                    // The digits are joined in slot order, so pressing 4, 0, 7, 1 gives "4071".
                    String finalPasscode = mCountOne+mCountTwo+mCountThree+mCountFour;
                    // Lock-icon flow: the first entry is kept in sPrePasscode, and a confirm-mode
                    // instance is pushed on top of this one.
                    if(mFromScreen.matches("from_adapter_lock_icon"))
                    {
                        sPrePasscode = finalPasscode;

                        EnterPasscodeFragment enterPasscodeFragment = EnterPasscodeFragment.newInstance(zaldedexDevice, "from_enter_passcode");
                        mZaldedexActivity.addFragment(R.id.fl_container, enterPasscodeFragment, this, 1, R.anim.in_from_bottom, R.anim.out_to_bottom,R.anim.in_from_bottom, R.anim.out_to_bottom);
                    }
                    else if(mFromScreen.matches("from_enter_passcode"))
                    {
                        // sPrePasscode is used as a regular expression. A digit-only PIN makes
                        // this an exact comparison.
                        if(finalPasscode.matches(sPrePasscode)){
                            // When the confirmation matches, the PIN goes out through
                            // sendUnlockPin. The two pops then close this confirm screen and the
                            // entry beneath it.
                            AppUtilMethods.sendUnlockPin(zaldedexDevice,finalPasscode);
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                        }
                        else
                        {
                            // Four back steps clear all four slots from the last to the first, so
                            // the user has to re-enter the confirmation from the start.
                            setOnBackClick();
                            setOnBackClick();
                            setOnBackClick();
                            setOnBackClick();
                            Toast.makeText(mZaldedexActivity, mZaldedexActivity.getResources().getString(R.string.toast_txt_wrong_pin), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(mFromScreen.matches("from_adapter_connect_icon")) {
                        // The PIN is sent as the bytes of its digit string, encoded with the
                        // platform default charset.
                        byte keyBytes[] = finalPasscode.getBytes();
                        zaldedexDevice.sendUnlock(keyBytes);
                        // Handler() binds to the looper of the current thread, and onClick runs on
                        // the UI thread.
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            public void run() {
                                // If no lock status has arrived within 2000 ms, startTimer
                                // schedules a forced lock read a further 2000 ms later, about 4
                                // seconds after the unlock was sent.
                                if(!mResponseCheck){
                                    startTimer();
                                }
                            }
                        };
                        handler.postDelayed(r, 2000);
                    }
                }
                else
                {
                    // With an incomplete PIN and the switch off, done just closes the screen. With
                    // the switch on, including connect mode where it stays hidden and checked,
                    // done shows the wrong-PIN toast.
                    if (!mOnOffSwitch.isChecked()) {
                        getFragmentManager().popBackStack();
                    }
                    else {
                        Toast.makeText(mZaldedexActivity, mZaldedexActivity.getResources().getString(R.string.toast_txt_wrong_pin), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        default:
            break;
        }
    }

    /**
     * Inflate the view from its corresponding xml.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_passcode, container, false);
    }

    /**
     * This method is called when the back button is clicked over the password screen
     */
    public void setOnBackClick(){

        // Clears only the highest filled slot. For example, with "1", "2" and "3" set it empties
        // mCountThree and unselects its circle; with no slot set it does nothing.
        if(mCountFour != null)
        {
            mCountFour = null;
            mPasswordFourIV.setSelected(false);
        }
        else if(mCountThree != null)
        {
            mCountThree = null;
            mPasswordThreeIV.setSelected(false);
        }
        else if(mCountTwo != null)
        {
            mCountTwo = null;
            mPasswordTwoIV.setSelected(false);
        }
        else if(mCountOne != null)
        {
            mCountOne = null;
            mPasswordOneIV.setSelected(false);
        }
    }

    /**
     * This method is called when any number is clicked from the numpad.
     */
    public void setOnNumberClick(int numberClicked){

            // Fills the lowest empty slot and selects its circle, so the number 7 becomes "7".
            // Once all four slots hold a digit, further presses are ignored.
            if(mCountOne == null)
            {
                mCountOne = ""+numberClicked;
                mPasswordOneIV.setSelected(true);
            }
            else if(mCountTwo == null)
            {
                mCountTwo = ""+numberClicked;
                mPasswordTwoIV.setSelected(true);
            }
            else if(mCountThree == null)
            {
                mCountThree = ""+numberClicked;
                mPasswordThreeIV.setSelected(true);
            }
            else if(mCountFour == null)
            {
                mCountFour = ""+numberClicked;
                mPasswordFourIV.setSelected(true);
            }
    }

    /**
     * Schedules a forced lock status read when the device has not answered the unlock request.
     */
    public void startTimer() {
        // The task runs once, on the Timer's own background thread, 2000 ms after scheduling.
        mTimer = new Timer();

        //Initialize the TimerTask's job
        initializeTimerTask();

        mTimer.schedule(mTimerTask, 2000);
    }

    /**
     * Cancels any pending forced read and drops the Timer; it does nothing when no Timer is set.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Builds the one-shot task that asks the device to re-read its lock state. startTimer calls
     * this before every schedule because a TimerTask can be scheduled only once.
     */
    public void initializeTimerTask() {
        mTimerTask = new TimerTask() {
            public void run() {
		        zaldedexDevice.forceLockRead();
            }
        };
    }

}
