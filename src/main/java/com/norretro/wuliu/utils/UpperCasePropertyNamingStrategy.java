/*
 * Jackson naming strategy that upper-cases only the first letter of each property name and leaves
 * the rest unchanged.
 */
package com.norretro.wuliu.utils;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * 服务器 JSON 的键是属性名首字母大写: getReturnString -> ReturnString, isReaded -> Readed
 */
public class UpperCasePropertyNamingStrategy extends PropertyNamingStrategies.NamingBase {

	private static final long serialVersionUID = 1L;

	@Override
	public String translate(String propertyName) {
		// Null and empty names pass through; "stPhone" becomes "StPhone".
		if (propertyName == null || propertyName.length() == 0)
			return propertyName;
		return Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
	}
}
