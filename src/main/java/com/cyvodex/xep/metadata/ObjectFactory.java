/*
 * Builds new instances of a fixed class through its no-argument constructor for the container
 * factory.
 */
package com.cyvodex.xep.metadata;

public class ObjectFactory implements ContainerFactory {

    Class clazz;

    public ObjectFactory(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object newInstance() throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor; anything the constructor
        // throws propagates unchanged.
        return clazz.newInstance();
    }

    @Override
    public Class getJavaClass() {
        return clazz;
    }
}
