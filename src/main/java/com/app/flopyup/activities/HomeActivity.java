/*
 * Keeps MainActivity's tabs but puts a ProfileFragment for the intent's user on the account tab,
 * and forwards charge and date-picker results to that fragment, which it looks up by the
 * FRAGMENT_ACCOUNT tag.
 */
package com.app.flopyup.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.app.flopyup.db.UserItem;
import com.app.flopyup.fragments.DatePickerDialogFragment;
import com.app.flopyup.fragments.ProfileFragment;

/**
 * The signed-in MainActivity: the same tabs, with the profile of the USER_DETAILS user on the
 * account tab.
 */
public class HomeActivity extends MainActivity implements ProfileFragment.FragmentCallbacks, DatePickerDialogFragment.FragmentCallbacks {

    private UserItem user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the field is already filled if newAccountFragment is
        // called during it.
        user = getIntent().getParcelableExtra("USER_DETAILS");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment newAccountFragment() {
        return ProfileFragment.newInstance(user);
    }

    private ProfileFragment getProfile() {
        // Returns null when no fragment carries that tag, so both callbacks below need the account
        // tab to have been added.
        return (ProfileFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ACCOUNT);
    }

    @Override
    public void onChargeCallback(boolean success) {
        onHideLoginLoading();
        getProfile().showChargeMessage(success);
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // dayOfMonth is dropped; only the year and month reach the profile.
        getProfile().onDateSet(year, month);
    }
}
