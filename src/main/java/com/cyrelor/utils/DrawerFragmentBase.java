/*
 * Base fragment that keeps a stack of child fragments in the R.id.fragment_place_holder container
 * of its own layout, using its child fragment manager. Adding puts a fragment on top of the stack.
 * Replacing clears the child back stack first. A back press pops the top child's own stack before
 * this fragment's stack. The drawer button is forwarded to the nearest parent fragment or activity
 * that implements IDrawerActivity.
 */
package com.cyrelor.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.utils.activities.IDrawerActivity;
import com.cyrelor.utils.controls.TransparentMessageFragment;

public abstract class DrawerFragmentBase extends FragmentBase implements IDrawerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SWAGLogger.Log(DrawerFragmentBase.class.getSimpleName(), "onSaveInstanceState()");
    }

    public void AddFragment(
            final Fragment fragment,
            final String tag, final boolean addToBackStack,
            final int enter,
            final int exit,
            final int popEnter,
            final int popExit) {

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Zero animation ids, as passed by the shorter overloads, mean no animation.
        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        ft.add(R.id.fragment_place_holder, fragment, tag);
        if (addToBackStack)
            ft.addToBackStack(tag);
        // Allowing state loss lets the commit go through after state is saved, but the change can
        // be lost if the activity is recreated.
        ft.commitAllowingStateLoss();

    }

    public void showTransparentMessage(String text) {
        // A message already shown is popped first, together with every entry added after it, so at
        // most one message entry stays on the stack.
        Fragment transparentMessageFragment = getChildFragmentManager().findFragmentByTag("TransparentMessageFragment");
        if (transparentMessageFragment != null)
            getChildFragmentManager().popBackStackImmediate("TransparentMessageFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        TransparentMessageFragment f = new TransparentMessageFragment();
        FragmentArgs.setFragmentArguments(f, FragmentArgs.FragmentMode, text);

        // The tag also names the back-stack entry, which is how the inclusive pop above finds it.
        AddFragment(f, "TransparentMessageFragment", true);
    }

    @Override
    public void AddFragment(
            final Fragment fragment,
            final String tag, final boolean addToBackStack) {

        AddFragment(fragment, tag, addToBackStack, 0, 0, 0, 0);

    }

    @Override
    public void ReplaceFragment(final Fragment fragment,
                                final String tag) {

        // The clearing pop is queued before this commit, so it runs first and the new fragment
        // becomes the base of an empty stack.
        clearBackStack();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_place_holder, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    public void ReplaceFragment(
            final Fragment fragment,
            final String tag, final boolean addToBackStack,
            final int enter,
            final int exit,
            final int popEnter,
            final int popExit) {

        // Same order as the two-argument replace: the queued clear runs before this transaction.
        clearBackStack();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        ft.replace(R.id.fragment_place_holder, fragment, tag);
        if (addToBackStack)
            ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();

    }

    public void ReplaceFragment(final Fragment fragment,
                                final String tag, final boolean addToBackStack) {

        ReplaceFragment(fragment, tag, addToBackStack, 0, 0, 0, 0);

    }

    @Override
    public void onDrawerButtonPressed() {

        IDrawerActivity parent = getParent(IDrawerActivity.class);
        if (parent != null)
            parent.switchDrawer();

    }

    @Override
    public boolean removeTopFragment()  {
        boolean res = false;
        try {
            FragmentManager fm = getChildFragmentManager();
            // Takes the fragment at the back-stack count as the top one, or the last fragment when
            // the count reaches the list size. An empty list lands in the catch and returns false.
            int index = Math.min(fm.getBackStackEntryCount(), fm.getFragments().size() - 1);
            Fragment fragment = fm.getFragments().get(index);

            // Let the top fragment pop its own back stack first
            if (fragment != null) {
                res = fragment.getChildFragmentManager().popBackStackImmediate();
            }
            // If the top child had nothing to pop, this fragment's own stack is popped. False
            // means neither had an entry, or an exception occurred.
            if (!res) res = fm.popBackStackImmediate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    @Override
    public boolean onBackPressed()  {
        return removeTopFragment();
    }

    public static void clearBackStack(Fragment f) {

        if (f != null) {
            SWAGLogger.Log(DrawerFragmentBase.class.getSimpleName(), "clearBackStack()");

            try {
                // A null name with the inclusive flag pops every entry, and the pop is queued
                // rather than run at once. The call throws IllegalStateException once the
                // manager's state has been saved.
                f.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ex) {
                SWAGLogger.Log(DrawerFragmentBase.class.getSimpleName(), "clearBackStack failed : IllegalStateException");
                ex.printStackTrace();
            }


        } else {
            SWAGLogger.Log(DrawerFragmentBase.class.getSimpleName(), "Fragment == null, clear backStack failed");
        }

    }


    public void clearBackStack() {
        clearBackStack(this);
    }
}
