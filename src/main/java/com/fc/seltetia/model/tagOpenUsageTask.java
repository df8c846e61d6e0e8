/*
 * An int HasReward flag plus the two tip texts NoRewardTip and RewardTip.
 */
package com.fc.seltetia.model;

public class tagOpenUsageTask {
    public int HasReward;
    public String NoRewardTip;
    public String RewardTip;
}
