// Stand-in for the WMAds reward video delegate: told when a reward video shows, whether it gave
// its reward, and when it hides.
package com.synotor.wmads.interfaces;

public interface IWMRewardVideoDelegate {

    void onWillDisplayRewardVideo();

    void rewardVideoGiveReward(boolean validReward);

    void videoDidHide();
}
