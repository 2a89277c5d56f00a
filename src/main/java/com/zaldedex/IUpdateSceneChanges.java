/*
 * Callback contract that delivers a changed SceneBean and an int identifying the current fragment.
 */
package com.zaldedex;

import com.zaldedex.bean.SceneBean;

public interface IUpdateSceneChanges{
    void onSceneChanged(SceneBean sceneBean);
    void onCurrentFragmentChanged(int currentFragment);
}
