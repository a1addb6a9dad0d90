/*
 * Declares an empty class with no members or behavior.
 */
package cen.xiaoyuan.data

class `Article$$ExternalSyntheticBackport0` {
}
