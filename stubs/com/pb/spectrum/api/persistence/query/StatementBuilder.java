/*
 * Stand-in for the server's persistence statement builder, which is not part of this module.
 */
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.Update;

import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.beans.PropertyAccessorFactory;

/**
 * Builds the selects and updates that the entity manager runs.
 */
public class StatementBuilder {

    public <T> Select<T> select(Class<T> entityClass) {
        return new Select<>(entityClass);
    }

    public Update update(Class<?> entityClass) {
        return new Update(entityClass);
    }

    /**
     * Matches the entities whose field holds the given value.
     */
    public static Predicate<Object> eq(String fieldName, Object value) {
        return entity -> Objects.equals(PropertyAccessorFactory.forDirectFieldAccess(entity).getPropertyValue(fieldName), value);
    }

    /**
     * Selects every entity of one class.
     */
    public static class Select<T> {

        private final Class<T> entityClass;

        Select(Class<T> entityClass) {
            this.entityClass = entityClass;
        }

        public Class<T> getEntityClass() {
            return entityClass;
        }
    }
}
