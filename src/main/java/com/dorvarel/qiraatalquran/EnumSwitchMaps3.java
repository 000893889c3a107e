/*
 * An empty final class that declares no fields or methods.
 */
package com.dorvarel.qiraatalquran;

final class EnumSwitchMaps3 {
}
