/*
 * Edits a device's name and length, showing the length as three digits for hundreds, tens and
 * ones. initViews splits the loaded length into the digits with takeLowestDigit, and the plus and
 * minus buttons change one digit at a time under rules that keep the value between 1 and 500. Done
 * joins the digits, checks the name's minimum length, saves only when the name or length changed,
 * hides the keyboard and pops the back stack.
 */
package com.zaldedex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldedex.util.AppConstants;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.CustomFontEditText;
import com.zaldedex.views.CustomFontTextView;
import com.lanviro.libZaldedex.ZaldedexDevice;

/**
 * Lint flags fragments with non-default constructors; here the device object is kept only in a
 * field, while its name and length also go into the arguments.
 */
@SuppressLint("ValidFragment")
public class DeviceEditorFragment extends BaseFragment {

    private CustomFontEditText mStrandNameET;
    private ImageView mPlusOneIV, mPlusTwoIV, mPlusThreeIV, mMinusOneIV, mMinusTwoIV, mMinusThreeIV;
    /**
     * mCountOne is the hundreds digit, mCountTwo the tens and mCountThree the ones; mStrandLength
     * holds the length loaded from the device.
     */
    private int mCountOne = 0, mCountTwo = 0, mCountThree = 0, mStrandLength;
    private CustomFontTextView mCountOneTV, mCountTwoTV, mCountThreeTV;
    private String mStrandName;
    private ZaldedexDevice zaldedexDevice;

    private DeviceEditorFragment(ZaldedexDevice zaldedexDevice){
        this.zaldedexDevice = zaldedexDevice;
        Bundle bundle = new Bundle();
        bundle.putString("strand_name", zaldedexDevice.getName());
        bundle.putInt("strand_length", zaldedexDevice.getLength());
        setArguments(bundle);
    }

    public static DeviceEditorFragment newInstance(ZaldedexDevice zaldedexDevice){
        return new DeviceEditorFragment(zaldedexDevice);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mStrandName = bundle.getString("strand_name");
        mStrandLength = bundle.getInt("strand_length");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_editor, container, false);

    }

    @Override
    protected void initViews(View v) {

        mStrandNameET = v.findViewById(R.id.ed_device_name);
        mPlusOneIV = v.findViewById(R.id.iv_sub_count_one_plus);
        mPlusTwoIV = v.findViewById(R.id.iv_sub_count_two_plus);
        mPlusThreeIV = v.findViewById(R.id.iv_sub_count_three_plus);
        mMinusOneIV = v.findViewById(R.id.iv_sub_count_one_minus);
        mMinusTwoIV = v.findViewById(R.id.iv_sub_count_two_minus);
        mMinusThreeIV = v.findViewById(R.id.iv_sub_count_three_minus);
        mCountOneTV = v.findViewById(R.id.tv_sub_count_one_number);
        mCountTwoTV = v.findViewById(R.id.tv_sub_count_two_number);
        mCountThreeTV = v.findViewById(R.id.tv_sub_count_three_number);

        v.findViewById(R.id.btn_done).setOnClickListener(this);
        mPlusOneIV.setOnClickListener(this);
        mPlusTwoIV.setOnClickListener(this);
        mPlusThreeIV.setOnClickListener(this);
        mMinusOneIV.setOnClickListener(this);
        mMinusTwoIV.setOnClickListener(this);
        mMinusThreeIV.setOnClickListener(this);

        mStrandNameET.setText(mStrandName);
        // splitting into digits consumes mStrandLength, so keep the original value
        int originalLength = mStrandLength;
        // The ones digit comes out first; for example, 250 gives ones 0, tens 5 and hundreds 2.
        mCountThree = takeLowestDigit();
        mCountTwo = takeLowestDigit();
        mCountOne = takeLowestDigit();
        // Restoring the value lets Done compare the edited length against the loaded one.
        mStrandLength = originalLength;

        mCountOneTV.setText(""+mCountOne);
        mCountTwoTV.setText(""+mCountTwo);
        mCountThreeTV.setText(""+mCountThree);
    }

    /**
     * Removes and returns the lowest decimal digit of mStrandLength; a value under 10 is returned
     * whole and leaves 0. For 1234 the three calls return 4, 3 and 2, and the leading 1 is not
     * shown.
     */
    private int takeLowestDigit() {
        int digit;
        if (mStrandLength >= 10) {
            digit = mStrandLength % 10;
            mStrandLength = mStrandLength / 10;
        } else {
            digit = mStrandLength;
            mStrandLength = 0;
        }
        return digit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_sub_count_one_plus:
                // Hundreds stops at 5, and reaching or staying at 5 clears tens and ones, so the
                // largest value is 500.
                if (mCountOne < 5) {
                    mCountOne++;
                    mCountOneTV.setText(Integer.toString(mCountOne));
                    if (mCountOne == 5) {
                        mCountTwo = 0;
                        mCountThree = 0;
                        mCountTwoTV.setText(Integer.toString(mCountTwo));
                        mCountThreeTV.setText(Integer.toString(mCountThree));
                    }
                } else {
                    mCountTwo = 0;
                    mCountThree = 0;
                    mCountTwoTV.setText(Integer.toString(mCountTwo));
                    mCountThreeTV.setText(Integer.toString(mCountThree));
                }
                verifyCountOne();
                break;

            case R.id.iv_sub_count_two_plus:
                // Tens is frozen while hundreds is 5, which keeps the value at 500; otherwise it
                // wraps from 9 to 0.
                if (mCountOne < 5) {
                    if (mCountTwo < 9) {
                        mCountTwo++;
                    } else {
                        mCountTwo = 0;
                    }
                    mCountTwoTV.setText(Integer.toString(mCountTwo));
                }
                verifyCountOne();
                break;

            case R.id.iv_sub_count_three_plus:
                if (mCountOne < 5) {
                    if (mCountThree < 9) {
                        mCountThree++;
                    } else {
                        // When the higher digits are both zero, ones wraps from 9 to 1 rather than
                        // 0, so 009 becomes 001 and the value never reaches zero.
                        if (mCountOne == 0 && mCountTwo == 0 && mCountThree == 9) {
                            mCountThree = 1;
                        } else {
                            mCountThree = 0;
                        }
                    }
                    mCountThreeTV.setText(Integer.toString(mCountThree));
                }
                break;

            case R.id.iv_sub_count_one_minus:
                if (mCountOne > 0) {
                    mCountOne--;
                } else {
                    // Wrapping hundreds down from 0 gives 500, so tens and ones are cleared.
                    mCountOne = 5;
                    mCountTwo = 0;
                    mCountThree = 0;
                    mCountTwoTV.setText(Integer.toString(mCountTwo));
                    mCountThreeTV.setText(Integer.toString(mCountThree));
                }
                mCountOneTV.setText(Integer.toString(mCountOne));
                verifyCountOne();
                break;

            case R.id.iv_sub_count_two_minus:
                // Tens is frozen at 500, as in the plus branch; it wraps from 0 to 9.
                if (mCountOne != 5) {

                    if (mCountTwo > 0) {
                        mCountTwo--;
                    } else {
                        mCountTwo = 9;
                    }
                    mCountTwoTV.setText(Integer.toString(mCountTwo));
                }
                verifyCountOne();
                break;

            case R.id.iv_sub_count_three_minus:
                // Ones cannot move down at 500 or at 001, so neither bound is crossed.
                if (mCountOne != 5 && (mCountOne != 0 || mCountTwo != 0 || mCountThree != 1)) {

                    if (mCountThree > 0) {
                        mCountThree--;
                    } else {
                        mCountThree = 9;
                    }
                    mCountThreeTV.setText(Integer.toString(mCountThree));
                }
                break;

            case R.id.btn_done:
                String strandLength;

                // Leading zero digits are left out; for example, 0, 4, 7 gives "47" and 0, 0, 7
                // gives "7".
                if (mCountOne != 0) {
                    strandLength = new StringBuffer(3).append(mCountOne).append(mCountTwo).append(mCountThree).toString();
                } else if (mCountTwo != 0) {
                    strandLength = new StringBuffer(3).append(mCountTwo).append(mCountThree).toString();
                } else {
                    strandLength = Integer.toString(mCountThree);
                }
                String strandName = mStrandNameET.getText().toString().trim();
                int strandLengthVal = Integer.parseInt(strandLength);

                // A name that is too short keeps the editor open.
                if (strandName.length() < AppConstants.MIN_STRAND_NAME_LENGTH) {
                    Toast.makeText(mApplicationContext, R.string.txt_name_your_strand, Toast.LENGTH_SHORT).show();
                } else {
                    // The name is compared with the trimmed edit text and the length with the
                    // value loaded from the device; the device is only written when one of them
                    // differs.
                    if (!strandName.equals(mStrandName) || mStrandLength != strandLengthVal)
                        AppUtilMethods.setNameNumberToStrands(zaldedexDevice, mStrandNameET.getText().toString().trim(), Integer.parseInt(strandLength));
                    AppUtilMethods.hideKeyboard(mApplicationContext, mStrandNameET);
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    /**
     * Forces 000 up to 001 after a change. For example, minus on hundreds at 100 gives 000, which
     * this turns into 001.
     */
    private void verifyCountOne() {
        //make it 001
        if (mCountOne == 0 && mCountTwo == 0 && mCountThree == 0) {
            mCountThree = 1;
            mCountThreeTV.setText(Integer.toString(mCountThree));
        }
    }
}
