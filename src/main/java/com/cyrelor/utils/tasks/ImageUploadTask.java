/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyrelor.utils.tasks;

public class ImageUploadTask {

}
