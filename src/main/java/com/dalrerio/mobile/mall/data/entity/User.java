/*
 * Declares an empty class User with no fields or methods.
 */
package com.dalrerio.mobile.mall.data.entity;

public class User {
}
