/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralnoza.app;

public final class MmCore$$ExternalSyntheticBackport0 {
}
