package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applies an account's dial plan rules to a number. A rule matches when its match pattern fits
 * the whole number, an 'x' in the pattern standing for any digit; an empty pattern matches every
 * number. A matching rule strips its remove prefix, when the number starts with it, and puts its
 * add prefix in front. The first matching rule of an account wins; with none the number stays as
 * it is.
 */
public class DialPlanHelper {

	private static final EAccSetting[] DIAL_PLANS = { EAccSetting.DialPlan1, EAccSetting.DialPlan2,
			EAccSetting.DialPlan3, EAccSetting.DialPlan4, EAccSetting.DialPlan5, EAccSetting.DialPlan6,
			EAccSetting.DialPlan7, EAccSetting.DialPlan8 };

	/**
	 * One rule: match pattern, prefix to remove and prefix to add.
	 */
	public static class DialPlan {
		public String match;
		public String remove;
		public String add;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof DialPlan)) {
				return false;
			}
			DialPlan other = (DialPlan) o;
			return same(match, other.match) && same(remove, other.remove) && same(add, other.add);
		}

		@Override
		public int hashCode() {
			return (match + "|" + remove + "|" + add).hashCode();
		}

		private static boolean same(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}

		boolean isEmpty() {
			return empty(match) && empty(remove) && empty(add);
		}
	}

	/**
	 * The contact discovery rules of the account, empty rules left out; an empty list for no
	 * account.
	 */
	public static List<DialPlan> getAllDialPlans(Account account) {
		List<DialPlan> plans = new ArrayList<DialPlan>();
		if (account != null) {
			for (byte rule = 1; rule <= 8; rule++) {
				addPlan(plans, account, account.getContactDiscoveryDialPlanSetting(rule));
			}
		}
		return plans;
	}

	/**
	 * The dialling rules (DialPlan1 to DialPlan8) of the account, empty rules left out.
	 */
	public static List<DialPlan> getDialingPlans(Account account) {
		List<DialPlan> plans = new ArrayList<DialPlan>();
		if (account != null) {
			for (EAccSetting setting : DIAL_PLANS) {
				addPlan(plans, account, setting);
			}
		}
		return plans;
	}

	/**
	 * Normalises a number with the account's contact discovery rules.
	 */
	public static String applyDialPlan(String number, Account account) {
		return applyDialPlans(number, getAllDialPlans(account));
	}

	/**
	 * The number after the first matching rule of the list, or unchanged.
	 */
	public static String applyDialPlans(String number, List<DialPlan> plans) {
		for (DialPlan plan : plans) {
			if (matches(number, plan.match)) {
				return applyDialPlan(number, plan);
			}
		}
		return number;
	}

	/**
	 * The number after this one rule, or unchanged when the rule does not match it.
	 */
	public static String applyDialPlan(String number, DialPlan dialPlan) {
		if (number == null || dialPlan == null || !matches(number, dialPlan.match)) {
			return number;
		}
		String result = number;
		if (!empty(dialPlan.remove) && result.startsWith(dialPlan.remove)) {
			result = result.substring(dialPlan.remove.length());
		}
		if (!empty(dialPlan.add)) {
			result = dialPlan.add + result;
		}
		return result;
	}

	private static void addPlan(List<DialPlan> plans, Account account, EAccSetting setting) {
		Map<EDialPlanElem, String> map = account.getMap(setting, EDialPlanElem.class, String.class);
		if (map == null) {
			return;
		}
		DialPlan plan = new DialPlan();
		plan.match = map.get(EDialPlanElem.Match);
		plan.remove = map.get(EDialPlanElem.Remove);
		plan.add = map.get(EDialPlanElem.Add);
		if (!plan.isEmpty()) {
			plans.add(plan);
		}
	}

	private static boolean matches(String number, String pattern) {
		if (number == null) {
			return false;
		}
		if (empty(pattern)) {
			return true;
		}
		if (number.length() != pattern.length()) {
			return false;
		}
		for (int i = 0; i < pattern.length(); i++) {
			char p = pattern.charAt(i);
			char c = number.charAt(i);
			if (p == 'x' || p == 'X') {
				if (!Character.isDigit(c)) {
					return false;
				}
			} else if (p != c) {
				return false;
			}
		}
		return true;
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
