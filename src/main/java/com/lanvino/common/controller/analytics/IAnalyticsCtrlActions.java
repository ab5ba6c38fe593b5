package com.lanvino.common.controller.analytics;

/**
 * Collects analytics data, either a bare event or an event with its parameters.
 */
public interface IAnalyticsCtrlActions {

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent);

	void collectAnalyticsData(AnalyticsData data);
}
