/*
 * Collects JMX name-value attributes in call order through chained add calls started by create,
 * and build returns the very list it filled, so later adds still change it.
 */
package com.wellato.admin.deployment.websphere;

import javax.management.Attribute;
import javax.management.AttributeList;

public final class AttributeListBuilder {
	private final AttributeList attributes = new AttributeList();

	private AttributeListBuilder() {
	}

	public static AttributeListBuilder create() {
		return new AttributeListBuilder();
	}

	public AttributeListBuilder add(String key, Object value) {
		attributes.add(new Attribute(key, value));
		return this;
	}

	public AttributeList build() {
		return attributes;
	}
}
