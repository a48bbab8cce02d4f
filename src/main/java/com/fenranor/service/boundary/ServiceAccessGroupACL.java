/*
 * Holds two independent lists of access rules, one for ingress and one for egress, each starting
 * empty and keeping insertion order.
 */
package com.fenranor.service.boundary;

import java.util.ArrayList;
import java.util.List;

public class ServiceAccessGroupACL {
	private List<ServiceAccessGroupRule> ingressRules = new ArrayList<>();
	private List<ServiceAccessGroupRule> egressRules = new ArrayList<>();

	public List<ServiceAccessGroupRule> getIngressRules() {
		return ingressRules;
	}
	/**
	 * Swaps in the caller's list itself, so later add calls append to that list.
	 */
	public void setIngressRules(List<ServiceAccessGroupRule> ingressRules) {
		this.ingressRules = ingressRules;
	}
	/**
	 * There is no null check, so a null rule is appended as-is.
	 */
	public void addIngressRule(ServiceAccessGroupRule rule) {
		this.ingressRules.add(rule);
	}

	public List<ServiceAccessGroupRule> getEgressRules() {
		return egressRules;
	}
	public void setEgressRules(List<ServiceAccessGroupRule> egressRules) {
		this.egressRules = egressRules;
	}
	public void addEgressRule(ServiceAccessGroupRule rule) {
		this.egressRules.add(rule);
	}
}
