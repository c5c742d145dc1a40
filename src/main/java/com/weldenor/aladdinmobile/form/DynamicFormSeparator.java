/*
 * Declares an empty class with no fields or methods.
 */
package com.weldenor.aladdinmobile.form;

public class DynamicFormSeparator {
}
