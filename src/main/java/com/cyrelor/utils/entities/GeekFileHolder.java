/*
 * A plain value with three public fields, made Serializable so the whole object can be put into a
 * Bundle or Intent extra and read back.
 */
package com.cyrelor.utils.entities;

import java.io.Serializable;

/**
 * A geek's file as passed between screens in a Bundle.
 */
public class GeekFileHolder implements Serializable {

    public String name;
    public String description;
    public String fileUrl;

    public GeekFileHolder(String name, String description, String fileUrl) {
        this.name = name;
        this.description = description;
        this.fileUrl = fileUrl;
    }
}
