/*
 * Package-private ViewModel that holds a name string and a value string.
 */
package com.hs.kbro.kbrohs.data;

import androidx.lifecycle.ViewModel;

class DataModelTest extends ViewModel	{
    String name, value;
}
