package com.cyvodex.xep.internal;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;
import com.cyvodex.xep.annotations.Embedded;
import com.cyvodex.xep.annotations.Id;
import com.cyvodex.xep.annotations.Index;
import com.cyvodex.xep.annotations.IndexType;
import com.cyvodex.xep.annotations.Indices;
import com.cyvodex.xep.metadata.Mapper;
import com.cyvodex.xep.metadata.Parser;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the schemas for the Object Model classes in IRIS,
 * and compiles them.
 */

final public class Generator{
    private static final int EVENT_NO_SUCH = 0;
    private static final int EVENT_UP_TO_DATE = 1;
    private static final int EVENT_RECOMPILED = 2;

    private final EventPersister persister;

    private FOIMetadataGenerator metaDataGenerator;
    private boolean flatMode = true;

    /**
     * Maps an interface name to the names of the classes that implement it. It lives as long as
     * this Generator, so entries build up across generate calls.
     */
    private HashMap<String,ArrayList<String>> interfaceImplementers;
    /**
     * Constructor.
     * @param eventPersister the XEP persister in use
     */
    public Generator(EventPersister eventPersister) {
        this.persister=eventPersister;
        this.interfaceImplementers = new HashMap<String,ArrayList<String>>();
    }

    /**
     * Affects every later generate call on this Generator. ExpandAndOrderClassImportList takes its
     * own flatMode argument and ignores this field.
     */
    public void setImportMode (boolean flatMode) {
        this.flatMode = flatMode;
    }


    /**
     * Generate the schema for the given class's class definition if needed
     * @param className The name of the schema that we care about.
     * @param clazz The class to be used for this schema (full mode) or class whose hierarchy must be included (flat mode)
     */
    public final List<String> generate(String className, Class clazz) {
        // The name is normalized once so that the up-to-date check, the extent check and the
        // cleanup all use the same schema name.
        className = TypeMap.normalizeName(className);
        // Check whether this clazz is an event type
        EventPersister.isEvent(clazz, new java.util.ArrayDeque<Class>());

        //Do not generate if the schema is up to date
        if (persister.isSchemaUpToDate(className, getClassLastCompiled(clazz)))
            return new ArrayList<String>();

        // Both values are read before any schema is generated, so they describe the server state
        // as it was before this import.
        boolean extentEmpty = this.extentEmpty(className);
        boolean runtimeUpToDate = persister.isSchemaRuntimeUpToDate(className);
        boolean serial = false;
        
        if (clazz.isAnnotationPresent(Embedded.class)) {
        	serial = true;
        }
        
        // A persistent class whose runtime is current and whose extent holds data cannot be
        // re-imported. Classes annotated @Embedded bypass this check.
        if (!serial && runtimeUpToDate && !extentEmpty) {
            throw new XEPException(String.format("Cannot import - extent for %s not empty.", className));
        }       
                
        List<String> generatedClasses = new ArrayList<String>();
        generate(clazz, serial, generatedClasses);

        // Cleanup runs only when the extent was empty before generation, and only after the new
        // schemas are saved.
        if (extentEmpty) {
            this.cleanupExtent(className);
        }
        
        return generatedClasses;
    }
    
    /**
     * Returns the last-modified time of this class's class file as a timestamp string (the epoch if it cannot be determined)
     */
    public static String getClassLastCompiled(Class clazz) {
        // Any failure, such as a missing resource or an unreadable connection, yields the epoch
        // timestamp instead of an exception.
        try {
            // A member class has no class file under its own simple name, so the timestamp comes
            // from its top-level class's file.
            if (clazz.isMemberClass()) {
                clazz = TypeMap.getTopLevelClass(clazz);
            }
            // getResource resolves an unqualified name against the class's package, so com.x.Foo
            // resolves to com/x/Foo.class.
            String unqualifiedName = clazz.getSimpleName() + ".class";
            return new Timestamp(clazz.getResource(unqualifiedName).openConnection().getLastModified()).toString();
        } catch (Exception e) { return new Timestamp(0).toString(); }
    }	
    
    /**
     * Recursive worker that runs in this order: the superclass (full mode only) and the
     * interfaces, then this class's schema is saved, then its embedded classes, then the
     * implementation resolved for an interface. generatedClasses is shared across the whole
     * recursion.
     */
    private synchronized void generate(Class clazz, boolean serial,  List<String> generatedClasses) {
//    	If clazz is an enum, ignore in this pass
        if (clazz.isEnum()) {
        	return;
        }
    	
    	// do nothing if we already generated this type
        if (generatedClasses.contains(clazz.getName())) {
            return;
        }
        if (clazz == Serializable.class) {
        	// ignore Serializable, we will not generate it
            	return;
        }
        if (TypeMap.isSystemType(clazz)) {
            // do not generate system defined types
            return;
        }

//  generate the super class and interfaces for this class first
        Class superClass = clazz.getSuperclass();
        // In full mode a superclass schema must exist before this class names it as a super, so it
        // is generated first. In flat mode the superclass is never generated on its own.
        if (!this.flatMode && superClass!=null && superClass != java.lang.Object.class) {
            generate(superClass, serial, generatedClasses);
        }
        
        /**
         * Look for interface implementers.  
         * For this case, we iterate over all implemented interfaces.
         * For each interface, we see if we already have an implementer in the map.  If not, add an entry for it.
         * If we already have an entry for the interface, we add to it, saying we have 1 or more classes implementing the interface.  
         */
        Class[] interfaces = clazz.getInterfaces();
        // Each implementer is recorded before its interface is generated, so an interface reached
        // from an implementer passes the no-resolver check further down.
        for(int i=0;i<interfaces.length;i++){
        	String interfaceName = interfaces[i].getName();
        	if(!interfaceImplementers.containsKey(interfaceName)) {
        		ArrayList<String> implementersList = new ArrayList<String>();
        		implementersList.add(clazz.getName());
        		interfaceImplementers.put(interfaceName, implementersList);
        	} else {
        		interfaceImplementers.get(interfaceName).add(clazz.getName());
        	}
            // Interfaces are generated in flat mode as well as in full mode.
            if (!generatedClasses.contains(interfaces[i].getName())) {
            	generate(interfaces[i], serial, generatedClasses);
            }
        }
        String serverSchemaName = TypeMap.normalizeName(clazz.getName());
        Set<Class> embeddedClasses = new HashSet<Class>(); 

        // Use the metadata generator to construct the metadata
        this.metaDataGenerator = new FOIMetadataGenerator();

        // Generate relevant class info, indices and properties at the schema level
        createClass(clazz,serverSchemaName, serial);
        generateIndices(clazz, serial);
        generateProperties(clazz, embeddedClasses);

        // Construct the schema as a string from the metadata cache and save it
        String mdg = this.metaDataGenerator.saveAsString();
        
        Parser.parse(mdg);	//Validate the metadata before saving it.
        
        persister.saveSchema(mdg);	        

        // Generate schemas for all embedded classes
        for (Iterator<Class> it = embeddedClasses.iterator(); it.hasNext();) {
            Class<?> embClass = it.next();
            String embClassName = TypeMap.normalizeName(embClass.getName());
            boolean isEmbeddedSerial = false; // in full mode, we don't want embedded classes implicitly serial
            // In flat mode every embedded class is generated as serial. In full mode only classes
            // annotated @Embedded are.
            if (this.flatMode || embClass.isAnnotationPresent(Embedded.class)) {
                isEmbeddedSerial = true;
            }
            if (!persister.isSchemaUpToDate(embClassName, getClassLastCompiled(embClass)))
            	generate(embClass, isEmbeddedSerial, generatedClasses);
        }
        
        //record this class as generated
        generatedClasses.add(serverSchemaName);
        
        // Without a resolver, an interface is accepted only if this Generator has already seen at
        // least one class implementing it.
        if (persister.getInterfaceResolver() == null && clazz.isInterface() && ! interfaceImplementers.containsKey(clazz.getName())) {
        	throw new XEPException(String.format("Class \"%s\" is an interface but no interface resolver is provided. Please provide an %s interface resolver that returns an implementation for \"%s\".",
        		clazz.getName(), clazz.getName(), clazz.getName()));
        }

        // With a resolver, the resolved implementation is also generated, using the same serial
        // flag.
        if (persister.getInterfaceResolver() != null && clazz.isInterface()) {
	        Class implementation = persister.getInterfaceResolver().getImplementationClass(null, null, clazz);
	        if (implementation == null) {
	        	throw new XEPException(String.format("Interface resolver \"%s\" could not resolve the interface class \"%s\".", 
	        		persister.getInterfaceResolver().getClass().getName(), clazz.getName()));
	        }
	        generate(implementation, serial, generatedClasses);
        }

    }
    
    /**
     * Builds the comma-separated "super" attribute from the superclass (if it is not Object)
     * followed by every interface. For example, C extends B implements I, J gives "B,I,J" after
     * normalization.
     */
    private void addSupers(boolean isInterface, Class superClass, Class[] interfaces){
        String supers="";
        
        if (!isInterface) {
            for (int i=0; i<interfaces.length; i++){
                if (interfaces[i].isInterface()) {
                	this.metaDataGenerator.addClassAttribute("category", "persistent");
                    break;
                }
            }
        }

        if(superClass !=null && superClass != java.lang.Object.class) {
            if(!supers.equals(""))
                supers+=",";
            supers=TypeMap.normalizeName(superClass.getName());
        }
        for (int i=0; i<interfaces.length; i++){
            if(!supers.equals(""))
                supers+=",";
            supers+=TypeMap.normalizeName(interfaces[i].getName());
        }        
        this.metaDataGenerator.addClassAttribute("super", supers);
    }


    /**
     * Create schema header for this class
     */
    private synchronized void createClass(Class clazz, String className, boolean serial) {
        // Serial classes are written as category embedded, with no supers. All other classes are
        // persistent, and get supers and interface/abstract attributes only in full mode.
        this.metaDataGenerator.addClassAttribute("name", className);
        if (serial) {
        	this.metaDataGenerator.addClassAttribute("category", "embedded");
        } else {
        	Class superClass = clazz.getSuperclass();
	        Class[] interfaces = clazz.getInterfaces();
	        this.metaDataGenerator.addClassAttribute("category", "persistent");
	        if (!this.flatMode && (superClass != java.lang.Object.class || interfaces.length == 0)) {
	        	this.addSupers(clazz.isInterface(), superClass, interfaces);  
	        }
	        if (!this.flatMode && (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()))) {
	        	if (clazz.isInterface()) {
	        		this.metaDataGenerator.addClassAttribute("interface", Boolean.valueOf(true));
	        	} else {
	        		this.metaDataGenerator.addClassAttribute("interface", Boolean.valueOf(false));
	        	}
	        	if (Modifier.isAbstract(clazz.getModifiers())) {
	        		this.metaDataGenerator.addClassAttribute("abstract", Boolean.valueOf(true));
	        	} else {
	        		this.metaDataGenerator.addClassAttribute("abstract", Boolean.valueOf(true));
	        	}        	
	        }
        }
        
        // Save the class file timestamp as a string
        this.metaDataGenerator.addClassAttribute("importTimestamp", getClassLastCompiled(clazz));
        this.metaDataGenerator.addClassAttribute("generatedBy", "xep");
        // Flat-mode and serial classes get final=true and importFlags=true. Persistent classes in
        // full mode get false for both.
        if (this.flatMode || serial) {
        	this.metaDataGenerator.addClassAttribute("final", Boolean.valueOf(true));
        } else {
        	this.metaDataGenerator.addClassAttribute("final", Boolean.valueOf(false));
        }
        if (this.flatMode || serial) {
            this.metaDataGenerator.addClassAttribute("importFlags", Boolean.valueOf(true));
        } else {
            this.metaDataGenerator.addClassAttribute("importFlags", Boolean.valueOf(false));
        }
    }

    /** 
     * Create the property definitions for the fields of the class.
     */
    private synchronized void generateProperties(Class clazz, Set<Class> embeddedTypes){
        // This call also fills embeddedTypes, which generate() walks after this class's schema has
        // been saved.
        ArrayList<FOIFieldMetadata> fmds = TypeMap.getAVROFieldMetaDataArray(clazz, this.persister, this.flatMode, embeddedTypes);
        for (FOIFieldMetadata fmd : fmds) {
            String propertyName = TypeMap.normalizeName(fmd.name);
            // A normalized property name of 180 or more characters is rejected, so 179 is the
            // longest name accepted.
            if (propertyName.length() > 179) {
                throw new XEPException(String.format("Property name for %s is longer than 180 characters.", propertyName));
            }
            this.metaDataGenerator.createProperty(propertyName, fmd);
        }
    }
                     
    private static boolean generatedIdField(Field field) {
        Id idAnnotation = field.getAnnotation(Id.class);
        return (idAnnotation != null && idAnnotation.generated());
    }

    /**
     * Generate index definitions based on annotations for users class
     */
    
    private synchronized void generateIndices(Class<?> clazz, boolean serial){
        // Interfaces never get indices.
        if (clazz.isInterface())
            return;
        List<Field> fields = Mapper.getAllFields(clazz, true);
        String[] idKeys = null;
        Index[] indices = getIndexAnnotations(clazz);
        boolean idInherited = hasInheritedIndexIdkeyAnnotation(clazz);
        Field idField = null;
        
        // Handle id fields
        for(int i=0; i<fields.size(); i++){
            Field field = fields.get(i);
            Id idAnnotation = field.getAnnotation(Id.class);
            if(idAnnotation!=null){
                 if (idField != null)
                	throw new XEPException ("Cannot have more than one @Id.");
                 if (clazz.isAnnotationPresent(Embedded.class)) {
                	 throw new XEPException(String.format("Incompatible annotations for class %s: @%s and %s", clazz.getName(), Embedded.class.getName(), idAnnotation.toString()));
                 }
                 if (field.getDeclaringClass() == clazz) {
                     idField = fields.get(i);
                 } else {
                	 idInherited = true;
                 }
            }
        }
        
        /*
         * Validate the @Id field type first, then get the name from the field.
         */
        if (idField != null) {
            Id idAnnotation = idField.getAnnotation(Id.class);
            // If class contains generating Id field
            if (idAnnotation.generated()) {
                // Must be the boxed java.lang.Long type; primitive long is rejected.
                if (idField.getType() != java.lang.Long.class) throw new XEPException("Generated @Id has to be java.lang.Long type.");
                String name = idField.getName();
                // In flat mode a serial class may not carry an @Id, whether generated or not.
                if (this.flatMode && serial) {
                	throw new XEPException(String.format("Serial class: %s includes an @Id(generated=%s) annotation on field \"%s\" and this import is in flat mode. Please remove the annotation or import in full mode.", clazz.getName(), Boolean.toString(idAnnotation.generated()), name));
                }
                // The idkey index takes the field's name and covers only that field, as a unique
                // index.
                this.metaDataGenerator.createIndex(name, name, IndexType.idkey.toString(), true);
            // User defined Id field
            } else {
                Class idClass = idField.getType();
                // Allowed types are int, Integer, long, Long and String only.
                if (idClass != int.class && idClass != java.lang.Integer.class &&
                        idClass != long.class && idClass != java.lang.Long.class &&
                        idClass != java.lang.String.class) throw new XEPException("User defined @Id can be only int, long, Integer, Long or String.");
                String name = idField.getName();
                if (this.flatMode && serial) {
                	throw new XEPException(String.format("Serial class: %s includes an @Id(generated=%s) annotation on field \"%s\" and this import is in flat mode. Please remove the annotation or import in full mode.", clazz.getName(), Boolean.toString(idAnnotation.generated()), name));
                }
                this.metaDataGenerator.createIndex(name, name, IndexType.idkey.toString(), true);
            }
        }
        
        // Handle regular index fields
        boolean compoundIndexFound = false;
        if (indices != null) {
            for (int j = 0; j < indices.length; j++) {
                String[] indexFields = indices[j].fields();
                String indexName = indices[j].name();
                // The name is checked before the skip. An index with an empty name, or any index
                // on a class with no fields, is skipped without an error.
                verifyIndexName(indexName);
                if (fields.isEmpty() || indexName.isEmpty()) continue;
                for (int k = 0; k < indexFields.length; k++) {
                    // Each field name is normalized before matching. A single unknown or nested
                    // name fails the whole import.
                    indexFields[k] = TypeMap.normalizeName(indexFields[k]);
                    if(!matchIndexField(indexFields[k], fields)){
                        throw new XEPException(String.format("Invalid index %s (index field %s not found)",indexName,indexFields[k]));
                    }
                }
                // For example, fields {"a","b"} give "a,b". An index that lists no fields is
                // skipped.
                String indexFieldNames = join(",",indexFields);
                if(indexFieldNames.isEmpty()) continue;
                IndexType indexType = indices[j].type();
                // Type none creates nothing. Simple and every other non-idkey type create
                // non-unique indices. An idkey creates a unique index, is allowed once, and may
                // not be combined with @Id.
                if (indexType != IndexType.none) {
                    if (indexType == IndexType.simple) {
                    	this.metaDataGenerator.createIndex(indexName, indexFieldNames, indexType.toString(), false);
                    } else if (indexType == IndexType.idkey) {
                        compoundIndexFound = true;
                        if (idKeys != null) throw new XEPException("Only one IDKEY allowed.");
                        if (idField != null) throw new XEPException("IDKEY specified for a class already marked with @Id.");
                        if (this.flatMode && serial) {
                        	throw new XEPException(String.format("Serial class: %s includes and index annotation defining an idkey, but this import is in flat mode. Please remove the annotation or import in full mode.", clazz.getName()));
                        }
                        this.metaDataGenerator.createIndex(indexName, indexFieldNames, indexType.toString(), true);
                        idKeys = indexFields;
                    } else {
                        this.metaDataGenerator.createIndex(indexName, indexFieldNames, indices[j].type().toString(), false);
                    }
                }

            }
        }
    }

    /**
     * Index names may not contain "_" or "$".
     */
    private static void verifyIndexName(String indexName) {
        if (indexName.contains("_")||indexName.contains("$")) throw new XEPException(String.format("Invalid index name: %s", indexName));
    }

    private static boolean matchIndexField(String f, List<Field> fields){
        // split takes a regular expression, so the dot has to be escaped. For example, "a.b" gives
        // ["a","b"].
        String[] chain = f.split("\\."); // . is metachar
        return matchIndexField(chain, fields, 0);
    }

    /**
     * Match a (potentially nested) field sequence in an index definition.
     * Only a single field name matches; a nested path is rejected.
     * 
     * @param chain
     *            The field or the collection of embedded properties
     * @param fields
     *            A list of fields
     * @param idx
     *            Current match index
     */
    private static boolean matchIndexField(String chain[], List<Field> fields, int idx) {
        // Only chain[0] is ever compared, since the caller passes idx 0. A single name returns
        // true when a field matches. A matching name followed by further components throws
        // instead: UnsupportedOperationException when the field type is @Embedded, XEPException
        // otherwise.
        for (Field field : fields) {
            if (!field.getName().equals(chain[idx])) {
                continue;
            }
            if (idx == chain.length - 1) {
                return true;
            }
            Class target = field.getType();
            if (target.isAnnotationPresent(com.cyvodex.xep.annotations.Embedded.class)) {
                String f = join(".", chain);
                String p = chain[idx];
                throw new UnsupportedOperationException("Class " + field.getDeclaringClass().getName() + ": Index on " + f + " is defined on a property \"" + p + "\" of embedded class (" + target.getName() + "). This is not supported by XEP Runtime");
            }
            String f = join(".", chain);
            String p = chain[idx];
            throw new XEPException(String.format("Class %s: Invalid index: (index field %s) component \"%s\" points to class not explicitly embedded (%s). This is not supported by XEP Runtime", field.getDeclaringClass().getName(), f, p, target.getName()));
        }
        return false;
    }

    /**
     * For example, join(",", {"a","b","c"}) gives "a,b,c".
     */
    private static String join(String delimiter, String[] array) {
        String result = "";
        for(int i=0;i<array.length;i++) {
            if(i>0) result += delimiter;
            result += array[i];
        }
        return result;
    }

    /**
     * Walks superclasses only, not interfaces, and stops before Object. Returns true if any
     * ancestor declares an index of type idkey.
     */
    private static boolean hasInheritedIndexIdkeyAnnotation(Class clazz) {
        for (clazz = clazz.getSuperclass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            Index[] indexes = getIndexAnnotations(clazz);
            if (indexes != null) {
                for (Index i : indexes) {
                    if (i.type() == IndexType.idkey) return true;
                }
            }
        }
        return false;
    }

    private static Index[] getIndexAnnotations(Class<?> clazz) {
        Indices indices = clazz.getAnnotation(Indices.class);
        if (indices != null) return indices.value();
        Index index = clazz.getAnnotation(Index.class);
        if (index == null) return null;
        Index[] annotations = new Index[1];
        annotations[0] = index;
        return annotations;
    }

	/**
	 * Compiles the given schemas.
	 * @param classes the collection of schema names
	 */
    public synchronized void compile(List<String> classes) {
        // A null or empty list makes no server call.
        if( classes == null || classes.size() <= 0){
        	return;
        }
    	String schemaNames="";    	
    	// Duplicates are dropped and first-seen order is kept, so [A,B,A] sends "A,B". The
    	// substring removes the trailing comma, which is always present because at least one name
    	// was added.
    	HashMap<String,String> includedNames = new HashMap<String,String>();
        for (String className : classes) {
        	if(!includedNames.containsKey(className)) {
        		schemaNames += className + ",";
        		includedNames.put(className, "");
        	}
        }
        persister.callApiXEP("CompileSchemas", (schemaNames.substring(0, (schemaNames.length()-1 ))));    	
    }
    
    /**
     * Asks the server through IsExtentEmpty and compares the reply as a string.
     */
    private boolean extentEmpty(String className) {
    	try {
    		// any result other than "0" means the extent is empty
            return !IRIS.createIRIS(persister).functionString("IsExtentEmpty", "%apiXEP", new Object[]{className}).equals("0");
        } catch (SQLException ex) {
            throw new XEPException("Error in extentEmpty call.");
        }
    }
    
    private void cleanupExtent(String className) {
    	persister.callApiXEP("CleanUpExtent", className);
    }
    
    /**
	 * API used to flatten and reorder the class type array presented at import.  
	 * @param classes java.lang.Class[] of Import Classes.
	 * @param flatMode A flag to indicate flat or embedded import mode.
	 * @return java.lang.Class[] The original classes, ordered by the depth at which they were found
	 */
	public Class[] ExpandAndOrderClassImportList(Class[] classes, boolean flatMode){ 
		// The HashMap depthList tracks the classes and their depth in the reference graph.
		HashMap<Class,Integer> depthList = new HashMap<Class,Integer>();
		//originalTypes holds the classes in the original list; only these are returned.
		List<Class> originalTypes = new ArrayList<Class>();
		// Essential for tracking types we have seen in the recursion.  Prevents infinite loops for classes which point to each other
		HashMap<Class,String> associatedTypes = new HashMap<Class,String>();
		// Score the top level classes
		for (Class clazz : classes) {
			// Every input class is scored at depth 0. Referenced classes are scored deeper, but
			// only input classes are returned, in ascending depth. If input A has a field of type
			// B, and B is also an input, B gets depth 1 and comes after A. Order within one depth
			// follows HashMap iteration.
			originalTypes.add(clazz);
			AssignScore(clazz,depthList,0,flatMode, associatedTypes);
		}
		//We now process our depthList into a map whose key is the class depth, with List of class as values
		HashMap<Integer,List<Class>> lists = new HashMap<Integer ,List<Class>>(); // list of lists.  Constant time access
		//Iterator to process found classes
        Iterator<Map.Entry<Class,Integer>> it = depthList.entrySet().iterator();
        // Perform while we still have classes to process
        while(it.hasNext()) {
        	Map.Entry<Class,Integer> entry = it.next();
        	// Does this depth already have an entry in our work list?
        	if(!lists.containsKey(entry.getValue())){
        		// Create new entry in sort list and add it to our HashMap of Lists
        		List<Class> thisList = new ArrayList<Class>();
        		thisList.add(entry.getKey());
        		lists.put(entry.getValue(), thisList);
        	} else { 
        		// Entry exists, add to it.
        		lists.get(entry.getValue()).add(entry.getKey());
        	}
        }
        //Add directed class list to this list
        List<Class> orderedTypes = new ArrayList<Class>();
        //The index for our List of Lists
		int i=0;
		// Go through the lists by increasing depth, stopping at the first missing depth
		while(lists.containsKey(i)) {
			for(Class t: lists.get(i)) {
				//Only add classes from the original list
				if(originalTypes.contains(t))
					orderedTypes.add(t);
			}
			i++;
		}
		Class classesDirected[]=new Class[orderedTypes.size()];
		//Convert from our working List to an Array of class
		int pos = 0;
		for(Class c : orderedTypes) {
			classesDirected[pos++]=c;
		}
		return classesDirected;
	}
	/**
	 * Recursively records the depth of the given class and of the classes it references
	 * (field types, and in full mode superclass and interfaces).
	 * @param currentClass (Class) class info for current class being processed.
	 */
	public void AssignScore(Class currentClass,HashMap<Class,Integer> depthList,int depth,boolean flatMode, HashMap<Class,String> associatedTypes){
		// Check whether we are processing an event type
		EventPersister.isEvent(currentClass,new java.util.ArrayDeque<Class>());
		// Record the greatest depth seen for this class
		// Systems types are filtered out here
		if(!TypeMap.isSystemType(currentClass)) {
			// The greatest depth seen for a class is kept.
			if ((!depthList.containsKey(currentClass)) || (depth > depthList.get(currentClass))) {
				depthList.put(currentClass, depth);
			}
		}
		// Gather the classes of the fields of the currentClass and recurse.
		List<Field> fields = Mapper.getAllFields(currentClass, flatMode);
		for (Field fInfo : fields){
			Set<Class> embeddedTypes = new HashSet<Class>();
			// Called for its effect on embeddedTypes. When exactly one type is reported, that type
			// is followed instead of the declared field type.
			TypeMap.getAVROFieldMetaData(fInfo, fInfo.getType(),  this.persister.getInterfaceResolver(), embeddedTypes);
			Class fieldType = fInfo.getType();
			if (embeddedTypes.size() == 1) {
				for(Iterator<Class> it = embeddedTypes.iterator(); it.hasNext();) {
					fieldType = it.next();
				}
			}
			// Skip system types, primitives and types already seen
			if(!TypeMap.isSystemType(fieldType) && !fieldType.isPrimitive() && !associatedTypes.containsKey(fieldType)) {
				// Mark as seen before recursing to avoid cycles
				associatedTypes.put(fieldType, "");
				// associatedTypes is shared by all calls, so each referenced type is descended
				// into only once, at the depth of the first path that reaches it.
				AssignScore(fieldType, depthList,depth+1,flatMode,associatedTypes);
			}
    	}// End iterator for Fields		
        // The superclass is followed only in full mode. Interfaces are followed in both modes.
        if (!flatMode && currentClass.getSuperclass() != null) {
        	if (!TypeMap.isSystemType(currentClass.getSuperclass())) {
        		if (!associatedTypes.containsKey(currentClass.getSuperclass())) {
        			associatedTypes.put(currentClass.getSuperclass(), "");
        			AssignScore(currentClass.getSuperclass(), depthList,depth+1,flatMode,associatedTypes);
        		}
        	}
        }
        Class[] interfaces = currentClass.getInterfaces();
        for (Class iface : interfaces) {
        	if (!TypeMap.isSystemType(iface)) {
        		if(!associatedTypes.containsKey(iface)) {
        			associatedTypes.put(iface,"");
        			AssignScore(iface,depthList,depth+1,flatMode,associatedTypes);
        		}
        	}
        }
	}
}
