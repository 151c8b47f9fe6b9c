/*
 * Holds only a title, which TrackService.getCategory reads from the database.
 */
package com.fenrenex.alanbya.model

class Category(val title: String)
