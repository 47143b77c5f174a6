/*
 * A serializable bean for one property assigned to a staff: staff code, property code and name,
 * address and service name, each with a getter and setter. All fields are String, so the whole
 * object serializes.
 */
package com.atm.photoapps.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape, and any field
 * change alters it.
 */
public class PropertyInfo implements Serializable {
    private String staffCode;
    private String propertyCode;
    private String propertyName;
    private String address;
    private String serviceName;

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
