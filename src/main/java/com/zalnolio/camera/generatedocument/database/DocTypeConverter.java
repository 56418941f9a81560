/*
 * Maps each DocType to its constant name for storage and back, so the type column holds strings
 * and queries on it compare against docTypeToString output, for example OTHERS for DocType.OTHERS.
 */
package com.zalnolio.camera.generatedocument.database;

import com.lenovo.device.dolphin.sdk.model.DocType;

import org.greenrobot.greendao.converter.PropertyConverter;

public class DocTypeConverter implements PropertyConverter<DocType, String> {

    @Override
    public DocType convertToEntityProperty(String databaseValue) {
        return stringToDocType(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(DocType entityProperty) {
        return docTypeToString(entityProperty);
    }

    public DocType stringToDocType(String s) {
        // valueOf throws IllegalArgumentException when the stored name has no matching constant.
        return DocType.valueOf(s);
    }

    public String docTypeToString(DocType docType) {
        return docType.name();
    }

}
