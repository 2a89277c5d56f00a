/*
 * Base class for the app's fragments. In onCreate it stores the hosting MainActivity, its
 * application context and the AppDatabase instance for subclasses to use. Once the activity is
 * created, it passes the inflated root view to the subclass's initViews. onBackPressed and onClick
 * do nothing unless a subclass overrides them.
 */
package com.zaldedex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zaldedex.database.AppDatabase;
import com.lanviro.rigablue.util.AndroidUtils;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected MainActivity mZaldedexActivity;
    protected Context mApplicationContext;
    protected AppDatabase mAppDatabase;

    public BaseFragment() {
    }

    protected abstract void initViews(final View rootView);

    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            AndroidUtils.throwDebugException();
        }
        // The cast requires the host activity to be a MainActivity; any other host throws a
        // ClassCastException here.
        mZaldedexActivity = ((MainActivity) getActivity());
        mApplicationContext = mZaldedexActivity.getApplicationContext();
        mAppDatabase = AppDatabase.getInstance(mZaldedexActivity.getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the view built in onCreateView, so subclasses can look up their
        // widgets in initViews.
        initViews(getView());
    }

    @Override
    public void onClick(View view) {
    }
}
