/*
 * Reports whether a reward for an ad was granted. It posts c=ad, a=reward, the ad id and the
 * success value to the public api.php endpoint, and parseResponse returns null.
 */
package com.ixderia.sgsdk.tgsdklib.request;

import java.util.Map;

import org.json.JSONObject;

public class RewardReport extends BaseRequest {

	private String rewardAdId;
	private int rewardSuccess;
	public int retryLimit = 3;

	/**
	 * reward is sent as its decimal text; for example, 1 becomes "1".
	 */
	public RewardReport(String adid, int reward) {
		super();
		this.rewardAdId = adid;
		this.rewardSuccess = reward;
	}

	@Override
	protected Map<String, String> parseResponse(JSONObject response) {
		return null;
	}

	@Override
	protected String getApiPath() {
		return host("tgPublicHost", "public.adservice.example") + "/api.php?";
	}

	protected void addCommonParams() {
		super.addCommonParams();
		params.put("c", "ad");
		params.put("a", "reward");
		params.put("adid", rewardAdId);
		params.put("success", String.valueOf(rewardSuccess));
	}

}
