/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package com.weldenor.aladdinmobile.model;

public class Action {
}
