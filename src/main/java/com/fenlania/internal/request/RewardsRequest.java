/*
 * Describes a GET request for reward deltas that is flagged to run in the background.
 */
package com.fenlania.internal.request;

public class RewardsRequest extends BaseRequest 
{
	public RewardsRequest()
	{
		title = "Rewards";
		resourceKey = "campaign_completes";
		methodName = "getRewardDelta";
		httpType = HttpType.TRRequestHTTPTypeGET;
		background = true;
	}
}
