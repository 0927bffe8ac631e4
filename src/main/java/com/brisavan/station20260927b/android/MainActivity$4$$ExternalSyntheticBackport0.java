/*
 * An empty final class with no fields or methods.
 */
package com.brisavan.station20260927b.android;

public final class MainActivity$4$$ExternalSyntheticBackport0 {}
