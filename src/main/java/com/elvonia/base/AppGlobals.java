package com.elvonia.base;

import com.elvonia.download2.AppConstants;

/**
 * AppConstants under the name some callers use; its nested classes are reached through it.
 */
public class AppGlobals extends AppConstants {
}
