/*
 * Describes a non-cached POST that sends a campaign identifier and a survey URL as request
 * parameters.
 */
package com.fenlania.internal.request;

public class TrackUrlRequest extends BaseRequest
{
	public String cpIdentifier;
	public String surveyUrl;
	
	public TrackUrlRequest(String _cpIdentifier, String _surveyUrl)
	{
		title = "Track URL";
		
		resourceKey = "campaign_survey_urls";
		methodName = "postSurveyUrls";
		
		useCache = false;
		
		cpIdentifier = _cpIdentifier;
		
		surveyUrl = _surveyUrl;
		
		// Null arguments are still stored, since HashMap accepts null values.
		params.put("cp_identifier", cpIdentifier);
		params.put("survey_url", surveyUrl);
	}
	
}
