package com.hms.hmspatient.utils;

import java.util.ArrayList;

/**
 * A list of strings, e.g. suggestion texts and their codes kept side by side at the same index.
 */
public class MyCustomStringArrayList extends ArrayList<String> {
}
