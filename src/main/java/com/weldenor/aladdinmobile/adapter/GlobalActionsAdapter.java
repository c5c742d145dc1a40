/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.weldenor.aladdinmobile.adapter;

public class GlobalActionsAdapter {
}
