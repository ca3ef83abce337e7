package com.valvoza.email.activity.compose.model;

import android.os.Parcelable;

/**
 * Base model
 *
 */
public interface BaseModel extends Parcelable{
	
}
