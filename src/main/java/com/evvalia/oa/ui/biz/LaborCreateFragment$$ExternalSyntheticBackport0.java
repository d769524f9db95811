/*
 * An empty final class with no fields, methods or behavior.
 */
package com.evvalia.oa.ui.biz;

public final class LaborCreateFragment$$ExternalSyntheticBackport0 {}
