/*
 * Lets the user set a daily on time and off time for a ZaldedexDevice with hour, minute and AM/PM
 * wheels plus a preset wheel, and sends both times through AppUtilMethods.setOnOffTimeToStrands
 * when Done is tapped. onCreate loads the stored hour, minute and AM/PM fields from the device;
 * initViews then binds the wheels, labels and switch. While the switch is on, tapping the On or
 * Off row picks which time the wheels edit. Each finished scroll of the hour, minute or AM/PM
 * wheel copies all three wheel positions into that time and refreshes its label. Hours are kept as
 * wheel indexes, one less than the shown hour, and become Calendar values only at load and on
 * Done.
 */
package com.zaldedex;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.CustomFontButton;
import com.zaldedex.views.CustomFontTextView;
import com.lanviro.libZaldedex.ZaldedexDevice;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Implements the scroll listener itself, so one onScrollingFinished serves all four wheels and
 * tells them apart by identity.
 */
public class SleepTimeFragment extends BaseFragment implements OnWheelScrollListener {

    private Switch mOnOffCB;
    private LinearLayout mOnLL, mOffLL;
    private CustomFontTextView mOnTimeTV, mOffTimeTV;
    /**
     * mIsOnSelected and mIsOffSelected mark which time the wheels edit, and at most one is set by
     * the handlers below; mIsChecked mirrors the switch.
     */
    private boolean mIsOnSelected, mIsOffSelected, mIsChecked;
    private StringBuilder mStringBuilder;
    /**
     * Hours are wheel indexes 0-11 shown as 1-12, minutes are 0-59, and AM/PM is 0 for AM and 1
     * for PM, matching Calendar.AM, Calendar.PM and the AM/PM wheel's item order.
     */
    private int mOnHour, mOnMinute, mOnAmPm, mOffHour, mOffMinute, mOffAmPm;

    private WheelView mHoursWV;
    private WheelView mMinutesWV;
    private WheelView mCurrentWV;
    private WheelView mAmPmWV;
    private CustomFontButton mDoneBtn;
    private String mFormatdateString;
    /**
     * Unlike the stored hours, mCurrentHour is the shown hour 1-12, so it reaches the hour wheel
     * as mCurrentHour - 1.
     */
    private int mCurrentHour;
    private int mCurrentMinute;
    private int mCurrentAmPm;
    private ZaldedexDevice mZaldedexDevice;

    /**
     * data must be a ZaldedexDevice and must not be null. It is cast here and read without a
     * check in onCreate.
     */
    private SleepTimeFragment(Object data) {
        mZaldedexDevice = (ZaldedexDevice) data;

    }

    public static SleepTimeFragment newInstance(Object data) {
        return new SleepTimeFragment(data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared by setOnTime and setOffTime, which empty it after each use.
        mStringBuilder = new StringBuilder();
        mFormatdateString = getResources().getString(R.string.format_txt_date);
        initCurrentHour();
        Calendar onCal = Calendar.getInstance();
        Calendar offCal = Calendar.getInstance();
        // A stored time of zero or less counts as unset, and the on time then starts at now; at
        // 3:05 PM that gives mOnHour 2, mOnMinute 5 and mOnAmPm 1.
        if (mZaldedexDevice.getOnTime() <= 0) {
            mOnHour = mCurrentHour - 1;
            mOnMinute = mCurrentMinute;
            mOnAmPm = mCurrentAmPm;
        } else {
            onCal.setTimeInMillis(mZaldedexDevice.getOnTime());
            // Calendar.HOUR runs 0–11, so the 12 o'clock hour gives 0 here and is stored as 11.
            mOnHour = (onCal.get(Calendar.HOUR) + 11) % 12;
            mOnMinute = onCal.get(Calendar.MINUTE);
            mOnAmPm = onCal.get(Calendar.AM_PM);
        }

        if (mZaldedexDevice.getOffTime() <= 0) {

            mOffHour = mCurrentHour - 1;
            mOffMinute = mCurrentMinute;
            mOffAmPm = mCurrentAmPm;
        } else {
            offCal.setTimeInMillis(mZaldedexDevice.getOffTime());
            // Same conversion as for the on time: HOUR 0 becomes index 11, which is shown as 12.
            mOffHour = (offCal.get(Calendar.HOUR) + 11) % 12;
            mOffMinute = offCal.get(Calendar.MINUTE);
            mOffAmPm = offCal.get(Calendar.AM_PM);
        }


    }

    /**
     * Takes a snapshot of now in 12-hour parts, the hour as shown (1-12). It is taken again when
     * the "Now" preset is picked.
     */
    private void initCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        mCurrentHour = (calendar.get(Calendar.HOUR) + 11) % 12 + 1;
        mCurrentMinute = calendar.get(Calendar.MINUTE);
        mCurrentAmPm = calendar.get(Calendar.AM_PM);
    }


    @Override
    protected void initViews(View view) {


        Resources resources = mZaldedexActivity.getResources();
        mHoursWV = view.findViewById(R.id.hour);
        mMinutesWV = view.findViewById(R.id.minutes);
        mCurrentWV = view.findViewById(R.id.current);
        mAmPmWV = view.findViewById(R.id.am_pm);
        mOnOffCB = view.findViewById(R.id.sw_on_off);
        mOnTimeTV = view.findViewById(R.id.tv_on_time);
        mOffTimeTV = view.findViewById(R.id.tv_of_time);
        mOnLL = view.findViewById(R.id.ll_on);
        mOffLL = view.findViewById(R.id.ll_off);
        mDoneBtn = view.findViewById(R.id.btn_done);
        mOnLL.setOnClickListener(this);
        mOffLL.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);


        // Registered before setChecked further down, so the initial check state can reach this
        // listener.
        mOnOffCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsChecked = isChecked;

                // Switching off clears both selections, so later scrolls store nothing, and moves
                // the hour and minute wheels back to the snapshot of now; the AM/PM wheel stays
                // where it is.
                if (!mIsChecked) {
                    mIsOnSelected = false;
                    mIsOffSelected = false;
                    mHoursWV.setCurrentItem(mCurrentHour - 1);
                    mMinutesWV.setCurrentItem(mCurrentMinute);

                } else {
                    // Switching on always starts with the On time selected and shows its stored
                    // values on the wheels.
                    mIsOnSelected = true;
                    mIsOffSelected = false;
                    if (mOnHour != -1) {
                        mHoursWV.setCurrentItem(mOnHour);
                        mMinutesWV.setCurrentItem(mOnMinute);
                        if (mOnAmPm == 0) {
                            mAmPmWV.setCurrentItem(0);
                        } else {
                            mAmPmWV.setCurrentItem(1);
                        }
                    } else {
                        mHoursWV.setCurrentItem(mCurrentHour - 1);
                        mMinutesWV.setCurrentItem(mCurrentMinute);
                        if (mCurrentAmPm == 0) {
                            mAmPmWV.setCurrentItem(0);
                        } else {
                            mAmPmWV.setCurrentItem(1);
                        }
                    }

                }

                mOnTimeTV.setSelected(mIsOnSelected);
                mOffTimeTV.setSelected(mIsOffSelected);
            }
        });


        String amPm[] = new String[]{getString(R.string.txt_am), getString(R.string.txt_pm)};
        String current[] = new String[]{getString(R.string.txt_now), getString(R.string.txt_morning), getString(R.string.txt_lunch_time), getString(R.string.txt_after_noon)
                , getString(R.string.txt_evening), getString(R.string.txt_dinner_time), getString(R.string.txt_night)};
        // Labels are filled from the fields loaded in onCreate before any wheel is set up.
        setOnTime();
        setOffTime();

        // create number adapter of 12 hours
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(mZaldedexActivity, 1, 12, mFormatdateString);
        NumericWheelAdapter minAdapter = new NumericWheelAdapter(mZaldedexActivity, 0, 59, mFormatdateString);
        ArrayWheelAdapter amPmAdapter = new ArrayWheelAdapter<String>(mZaldedexActivity, amPm);
        ArrayWheelAdapter currentHourAdapter = new ArrayWheelAdapter<String>(mZaldedexActivity, current);
        // Hour index i shows i + 1, so index 11 shows 12; a minute index shows itself; AM/PM index
        // 0 is AM.
        mHoursWV.setViewAdapter(hourAdapter);
        mMinutesWV.setViewAdapter(minAdapter);
        mAmPmWV.setViewAdapter(amPmAdapter);
        mCurrentWV.setViewAdapter(currentHourAdapter);
        hourAdapter.setTextColor(resources.getColor(R.color.c_white));
        minAdapter.setTextColor(resources.getColor(R.color.c_white));
        amPmAdapter.setTextColor(resources.getColor(R.color.c_white));
        currentHourAdapter.setTextColor(resources.getColor(R.color.c_white));
        // add scrolling listener
        mHoursWV.addScrollingListener(this);
        mMinutesWV.addScrollingListener(this);
        mAmPmWV.addScrollingListener(this);
        mCurrentWV.addScrollingListener(this);
        // set current position


        mHoursWV.setCurrentItem(mCurrentHour - 1);
        mMinutesWV.setCurrentItem(mCurrentMinute);
        mAmPmWV.setCurrentItem(mCurrentAmPm);
        // The wheels start at now. setChecked calls the listener only when the state changes, so
        // for unequal times it fires and moves the wheels to the on time, while equal times leave
        // the switch off.
        mOnOffCB.setChecked((mZaldedexDevice.getOnTime() != mZaldedexDevice.getOffTime()));
        // Equal times show --:-- in both labels, replacing the text that setOnTime and setOffTime
        // wrote above.
        if (mZaldedexDevice.getOnTime() == mZaldedexDevice.getOffTime()) {
            setOnOffTime();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_sleep_time, container, false);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // A scroll of any other wheel is ignored.
        if (wheel == mAmPmWV) {
            doOnAmPmWheelScrollFinished(wheel);
        } else if (wheel == mMinutesWV) {
            doOnMinutesWheelScrollFinished(wheel);
        } else if (wheel == mHoursWV) {
            doOnHoursWheelScrollFinished(wheel);
        } else if (wheel == mCurrentWV) {
            doOnCurrentWheelScrollFinished(wheel);
        }
    }

    private void doOnCurrentWheelScrollFinished(WheelView wheel) {
        // Indexes follow the order of the current array in initViews: 0 Now, 1 morning, 2 lunch, 3
        // afternoon, 4 evening, 5 dinner, 6 night.
        int current = wheel.getCurrentItem();
        if (current == 0) {
            // Now takes a fresh snapshot and animates the wheels to it; the label refresh that
            // follows formats the stored fields of the selected time.
            initCurrentHour();
            mHoursWV.setCurrentItem(mCurrentHour - 1, true);
            mMinutesWV.setCurrentItem(mCurrentMinute, true);
            mAmPmWV.setCurrentItem(mCurrentAmPm, true);
            if (mIsOnSelected) {
                setOnTime();
            } else if (mIsOffSelected) {
                setOffTime();
            }

        } else if (current == 1) {//morning
            // Presets only move the wheels, and the hour is an index: 9 shows 10, so morning is
            // 10:00 AM.
            mHoursWV.setCurrentItem(9, true);
            mMinutesWV.setCurrentItem(0, true);
            mAmPmWV.setCurrentItem(0, true);
        } else if (current == 2) {//lunch time
            // Index 0 shows 1, giving 1:00 PM.
            mHoursWV.setCurrentItem(0, true);
            mMinutesWV.setCurrentItem(0, true);
            mAmPmWV.setCurrentItem(1, true);
        } else if (current == 3) {//afternoon
            // Index 3 with minute 30 gives 4:30 PM.
            mHoursWV.setCurrentItem(3, true);
            mMinutesWV.setCurrentItem(30, true);
            mAmPmWV.setCurrentItem(1, true);
        } else if (current == 4) {//evening
            // Index 6 gives 7:00 PM.
            mHoursWV.setCurrentItem(6, true);
            mMinutesWV.setCurrentItem(0, true);
            mAmPmWV.setCurrentItem(1, true);
        } else if (current == 5) {//dinner time
            // Index 7 with minute 30 gives 8:30 PM.
            mHoursWV.setCurrentItem(7, true);
            mMinutesWV.setCurrentItem(30, true);
            mAmPmWV.setCurrentItem(1, true);
        } else if (current == 6) {//night
            // Index 11 with AM gives 12:00 AM.
            mHoursWV.setCurrentItem(11, true);
            mMinutesWV.setCurrentItem(0, true);
            mAmPmWV.setCurrentItem(0, true);
        }
    }


    private void doOnHoursWheelScrollFinished(WheelView wheel) {
        // Copies all three wheels into the selected time, so which wheel moved makes no
        // difference; with neither time selected nothing is stored.
        if (mIsOnSelected) {
            initOnTime();// init the onTime
            setOnTime();
        } else if (mIsOffSelected) {
            initOffTime();
            setOffTime();
        }

    }

    private void setOnOffTime() {
        mOffTimeTV.setText("--:--");
        mOnTimeTV.setText("--:--");
    }

    private void setOffTime() {
        // Shows the hour index plus one, so mOffHour 11 appears as 12, and adds a literal AM or PM
        // suffix.
        mOffTimeTV.setText(mStringBuilder.append(String.format(mFormatdateString, mOffHour + 1)).append(":").append(String.format(mFormatdateString, mOffMinute)).append(mOffAmPm == 0 ? " AM" : " PM").toString());
        // Emptying the shared builder keeps the next label from starting with this text.
        mStringBuilder.setLength(0);
    }

    private void setOnTime() {
        mOnTimeTV.setText(mStringBuilder.append(String.format(mFormatdateString, mOnHour + 1)).append(":").append(String.format(mFormatdateString, mOnMinute)).append(mOnAmPm == 0 ? " AM" : " PM").toString());
        mStringBuilder.setLength(0);
    }


    /**
     * Handled the same way as a finished hour scroll.
     */
    private void doOnMinutesWheelScrollFinished(WheelView wheel) {
        if (mIsOnSelected) {
            initOnTime();
            setOnTime();
        } else if (mIsOffSelected) {
            initOffTime();
            setOffTime();
        }

    }

    private void initOnTime() {
        // Stores wheel indexes unchanged; hour index 8 is stored as 8 and shown as 9.
        mOnHour = mHoursWV.getCurrentItem();

        mOnMinute = mMinutesWV.getCurrentItem();

        mOnAmPm = mAmPmWV.getCurrentItem();

    }

    private void initOffTime() {
        mOffHour = mHoursWV.getCurrentItem();
        mOffMinute = mMinutesWV.getCurrentItem();

        mOffAmPm = mAmPmWV.getCurrentItem();


    }

    /**
     * Handled the same way as a finished hour scroll.
     */
    private void doOnAmPmWheelScrollFinished(WheelView wheel) {
        if (mIsOnSelected) {
            initOnTime();
            setOnTime();
        } else if (mIsOffSelected) {
            initOffTime();
            setOffTime();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                if (mIsChecked) {

                    // Starts from the current date and time and replaces only hour, minute and
                    // AM/PM. The index gets its 1 back, so index 8 sets HOUR 9, and 12 (index 11)
                    // sets HOUR 0.
                    Calendar onCal = Calendar.getInstance();
                    Calendar offCal = Calendar.getInstance();
                    onCal.set(Calendar.HOUR, (mOnHour + 1) % 12);
                    onCal.set(Calendar.MINUTE, mOnMinute);
                    onCal.set(Calendar.AM_PM, mOnAmPm);
                    offCal.set(Calendar.HOUR, (mOffHour + 1) % 12);
                    offCal.set(Calendar.MINUTE, mOffMinute);
                    offCal.set(Calendar.AM_PM, mOffAmPm);
                    Log.e(mOnAmPm + "-----On Time=>" + onCal.get(Calendar.HOUR), mOffAmPm + "----Off Time=>" + offCal.get(Calendar.HOUR));
                    Log.e(mOnAmPm + "--------On Time=>" + onCal.get(Calendar.HOUR_OF_DAY), mOffAmPm + "--------Off Time=>" + offCal.get(Calendar.HOUR_OF_DAY));
                    Log.e(mOnAmPm + "--------On Time=>" + onCal.get(Calendar.MINUTE), mOffAmPm + "--------Off Time=>" + offCal.get(Calendar.MINUTE));
                   AppUtilMethods.setOnOffTimeToStrands(mZaldedexDevice, onCal, offCal);
                } else {
                    // With the switch off, both calendars get 00:00 today, the same hour and
                    // minute for on and off.
                    Calendar onCal = Calendar.getInstance();
                    Calendar offCal = Calendar.getInstance();
                    onCal.set(Calendar.HOUR_OF_DAY, 0);
                    onCal.set(Calendar.MINUTE, 0);
                    offCal.set(Calendar.HOUR_OF_DAY, 0);
                    offCal.set(Calendar.MINUTE, 0);
                   AppUtilMethods.setOnOffTimeToStrands(mZaldedexDevice, onCal, offCal);
                }


                // Leaves the screen once the times are sent.
                getFragmentManager().popBackStack();
                break;
            case R.id.ll_on:
                // Ignored while the switch is off. Otherwise it makes On the time the wheels edit,
                // highlights its label and animates the wheels to the stored on time.
                if (mIsChecked) {
                    mIsOnSelected = true;
                    mIsOffSelected = false;
                    mOnTimeTV.setSelected(mIsOnSelected);
                    mOffTimeTV.setSelected(mIsOffSelected);
                    mHoursWV.setCurrentItem(mOnHour, true);
                    mMinutesWV.setCurrentItem(mOnMinute, true);
                    mAmPmWV.setCurrentItem(mOnAmPm, true);
                }
                break;
            case R.id.ll_off:
                // Same as the On row, for the off time.
                if (mIsChecked) {
                    mIsOffSelected = true;
                    mIsOnSelected = false;
                    mOnTimeTV.setSelected(mIsOnSelected);
                    mOffTimeTV.setSelected(mIsOffSelected);
                    mHoursWV.setCurrentItem(mOffHour, true);
                    mMinutesWV.setCurrentItem(mOffMinute, true);
                    mAmPmWV.setCurrentItem(mOffAmPm, true);
                }
                break;

        }
    }
}
