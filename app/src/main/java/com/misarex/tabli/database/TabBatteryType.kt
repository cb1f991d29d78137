package com.misarex.tabli.database

/**
 * Battery type.
 */
enum class TabBatteryType {
    /**
     * Room stores these by constant name, so renaming one breaks stored rows.
     */
    A, B
}
