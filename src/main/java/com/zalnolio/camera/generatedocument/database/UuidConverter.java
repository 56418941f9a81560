/*
 * Stores a UUID as its standard 36-character text and parses it back, so uuid columns hold strings
 * that queries compare against.
 */
package com.zalnolio.camera.generatedocument.database;

import java.util.UUID;

import org.greenrobot.greendao.converter.PropertyConverter;

/***
 <w><b>UuidConverter功能</b></w>
 <li>UUID 与数据库字符串之间的转换
 </li>
 */
public class UuidConverter implements PropertyConverter<UUID, String> {

    @Override
    public UUID convertToEntityProperty(String databaseValue) {
        return stringToUuid(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(UUID docType) {
        return uuidToString(docType);
    }


    public UUID stringToUuid(String str) {
        // Throws IllegalArgumentException for text that is not in UUID form.
        return UUID.fromString(str);
    }

    public String uuidToString(UUID uuid) {
        return uuid.toString();
    }



}
