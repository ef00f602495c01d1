/*
 * Stand-in for the server's persistence update statement, which is not part of this module.
 */
package com.pb.spectrum.api.persistence;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.PropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Sets fields on the entities of one class that match a condition.
 */
public class Update {

    private final Class<?> entityClass;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Predicate<Object> condition = entity -> true;

    public Update(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    public Update set(String fieldName, Object value) {
        values.put(fieldName, value);
        return this;
    }

    public Update where(Predicate<Object> condition) {
        this.condition = condition;
        return this;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    void applyTo(Collection<Object> entities) {
        entities.stream().filter(condition).forEach(entity -> {
            PropertyAccessor fields = PropertyAccessorFactory.forDirectFieldAccess(entity);
            values.forEach(fields::setPropertyValue);
        });
    }
}
