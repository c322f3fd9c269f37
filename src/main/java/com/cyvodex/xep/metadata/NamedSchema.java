/*
 * Holds a schema's name together with class metadata such as the server class name, signature,
 * superclasses and container details. The constructor fills every field except generatedBy and
 * importFlags, which keep null and 0 until assigned. The container factory and superclasses can be
 * replaced later through their setters, and isPrimitive is always false.
 */
package com.cyvodex.xep.metadata;

/**
 * Base class for schemas that carry a name and class metadata.
 */
public abstract class NamedSchema extends AbstractSchema {


    /**
     * The name is final, while every other metadata field is public and mutable.
     */
    public final SchemaName name;
    public Boolean isFinal = null;
    public String generatedBy = null;
    public String importTimestamp = null;
    public int importFlags = 0;

    public String serverClassname;
    public String signature;
    public String superClasses;

    public ContainerFactory containerFactory;

    public String containerType;

    public NamedSchema(SchemaType schemaType, SchemaName schemaName, Boolean isFinal, String importTimestamp,
                       String serverClassname, String signature, String superClasses, ContainerFactory containerFactory,
                       String containerType) {
        super(schemaType);
        this.name = schemaName;
        this.isFinal = isFinal;
        this.importTimestamp = importTimestamp;
        this.serverClassname = serverClassname;
        this.signature = signature;
        this.superClasses = superClasses;
        this.containerFactory = containerFactory;
        this.containerType = containerType;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }


    @Override
    public ContainerFactory getContainerFactory() {
        return containerFactory;
    }

    @Override
    public void setContainerFactory(ContainerFactory containerFactory) {
        this.containerFactory = containerFactory;
    }

    @Override
    public String getSuperClasses() {
        return superClasses;
    }

    @Override
    public void setSuperClasses(String superClasses) {
        this.superClasses = superClasses;
    }
}
