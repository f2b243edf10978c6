/*
 * Holds a pet's birth date, type, owner and visit set as a JPA entity whose field access goes
 * through an OpenJPA StateManager under the PersistenceCapable contract. Each public accessor
 * checks the inherited pcStateManager. With none, it uses the pc-prefixed raw accessors; otherwise
 * it reports the read or change to the state manager by absolute field index. The state manager
 * reads and writes fields through pcProvideField and pcReplaceField, which turn an absolute index
 * into a local one by subtracting the field count NamedEntity manages. Static initializers build
 * the field metadata and register the class with PCRegistry when it loads.
 */
package org.springframework.samples.petclinic;

import com.gigaspaces.annotation.pojo.SpaceExclude;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PropertyComparator;

@Entity
public class Pet extends NamedEntity implements Serializable, PersistenceCapable {
	
	private Date birthDate;
	
	private PetType type;
	
	private Owner owner;
	
	/**
	 * Backing set for visits; it may be null until pcgetVisitsInternal creates it, and
	 * pcClearFields sets it back to null.
	 */
	private Set<Visit> visits;
	
	/**
	 * Persistent field names in local index order: 0 birthDate, 1 owner, 2 type, 3 visitsInternal.
	 * pcFieldTypes and pcFieldFlags use the same positions, and the switches in pcReplaceField,
	 * pcProvideField and pcCopyField must match them.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	
	public void setBirthDate(Date date) {
		if (pcStateManager == null) {
			pcsetBirthDate(date);
			return;
		}
		// When managed, the field is not assigned here. The state manager gets the old and new
		// values at local index 0, and the new value reaches the field only through its callback
		// into pcReplaceField.
		pcStateManager.settingObjectField(this, pcInheritedFieldCount + 0, pcgetBirthDate(), date, 0);
	}
	
	public Date getBirthDate() {
		if (pcStateManager == null) {
			return pcgetBirthDate();
		}
		// Lets the state manager load or check the field before the raw value is read.
		pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return pcgetBirthDate();
	}
	
	public void setType(PetType type) {
		if (pcStateManager == null) {
			pcsetType(type);
			return;
		}
		// Local index 2, not 1, because indices follow the pcFieldNames order, where owner comes
		// before type.
		pcStateManager.settingObjectField(this, pcInheritedFieldCount + 2, pcgetType(), type, 0);
	}
	
	public PetType getType() {
		if (pcStateManager == null) {
			return pcgetType();
		}
		pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return pcgetType();
	}
	
	public void setOwner(Owner owner) {
		if (pcStateManager == null) {
			pcsetOwner(owner);
			return;
		}
		pcStateManager.settingObjectField(this, pcInheritedFieldCount + 1, pcgetOwner(), owner, 0);
	}
	
	@ManyToOne
	public Owner getOwner() {
		if (pcStateManager == null) {
			return pcgetOwner();
		}
		pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return pcgetOwner();
	}
	
	protected void setVisitsInternal(Set<Visit> visits) {
		if (pcStateManager == null) {
			pcsetVisitsInternal(visits);
			return;
		}
		pcStateManager.settingObjectField(this, pcInheritedFieldCount + 3, pcgetVisitsInternal(), visits, 0);
	}
	
	@OneToMany(cascade=CascadeType.ALL)
	protected Set<Visit> getVisitsInternal() {
		if (pcStateManager == null) {
			return pcgetVisitsInternal();
		}
		pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return pcgetVisitsInternal();
	}
	
	@Transient
	@SpaceExclude
	public List<Visit> getVisits() {
		// Copying first keeps the sort from touching the stored set. Going through
		// getVisitsInternal means a managed pet reports the access, and a null set becomes an
		// empty one.
		List<Visit> sortedVisits = new ArrayList<Visit>(getVisitsInternal());
		// Sorts by the date property, case-sensitive and descending, so the newest visit comes
		// first.
		PropertyComparator.sort(sortedVisits, new MutableSortDefinition("date", false, false));
		// Callers get a read-only snapshot; adding a visit must go through addVisit.
		return Collections.unmodifiableList(sortedVisits);
	}
	
	public void addVisit(Visit visit) {
		// Adds to the live set, then sets the back reference so both sides of the association
		// agree.
		getVisitsInternal().add(visit);
		visit.setPet(this);
	}
	
	private static final long serialVersionUID = 3947559004701893825L;
	
	@Override
    protected void pcClearFields() {
        // Clears inherited fields first, then resets each local field through the raw setters so
        // the state manager is not notified.
        super.pcClearFields();
        pcsetBirthDate(null);
        pcsetOwner(null);
        pcsetType(null);
        pcsetVisitsInternal(null);
    }
    
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear) {
        // Builds a fresh instance for the state manager; the optional clear wipes field values
        // before the manager is attached.
        Pet result = new Pet();
        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        
        return result;
    }
    
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Pet result = new Pet();
        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        
        return result;
    }
    
    /**
     * Number of fields managed by NamedEntity and its ancestors; adding it to a local index gives
     * the absolute index the state manager uses. For example, if NamedEntity reports 2, owner is
     * absolute index 3.
     */
    private static int pcInheritedFieldCount = NamedEntity.pcGetManagedFieldCount();

    protected static int pcGetManagedFieldCount() {
        // Four local fields on top of the inherited ones; this must match the length of
        // pcFieldNames.
        return 4 + NamedEntity.pcGetManagedFieldCount();
    }
    
    @Override
    public void pcReplaceField(int index) {
        // Example with 2 inherited fields: index 4 gives field 2 and sets type, index 1 gives -1
        // and is handed to NamedEntity, and index 6 gives 4 and reaches the exception.
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcReplaceField(index);

            return;
        }

        switch (field) {
            case 0:
                // The state manager supplies the value, which is stored through the raw setter
                // with no further notification.
                pcsetBirthDate((Date) pcStateManager.replaceObjectField(this,
                        index));

                return;

            case 1:
                pcsetOwner((Owner) pcStateManager.replaceObjectField(this,
                        index));

                return;

            case 2:
                pcsetType((PetType) pcStateManager.replaceObjectField(this,
                        index));

                return;

            case 3:
                pcsetVisitsInternal((Set) pcStateManager.replaceObjectField(this,
                        index));

                return;
        }

        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }
    
    @Override
    public void pcProvideField(int index) {
        // Same index mapping as pcReplaceField, but here the current raw value is handed to the
        // state manager.
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcProvideField(index);

            return;
        }

        switch (field) {
            case 0:
                pcStateManager.providedObjectField(this, index, pcgetBirthDate());

                return;

            case 1:
                pcStateManager.providedObjectField(this, index, pcgetOwner());

                return;

            case 2:
                pcStateManager.providedObjectField(this, index, pcgetType());

                return;

            case 3:
                // pcgetVisitsInternal creates an empty set if none exists, so the state manager
                // receives an empty set rather than null.
                pcStateManager.providedObjectField(this, index,
                    pcgetVisitsInternal());

                return;
        }

        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }
    
    /**
     * Copies one field's raw value from another Pet without involving the state manager; an index
     * past the local fields throws IllegalArgumentException.
     */
    protected void pcCopyField(Pet obj, int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            super.pcCopyField(obj, index);

            return;
        }

        switch (field) {
            case 0:
                pcsetBirthDate(obj.pcgetBirthDate());

                return;

            case 1:
                pcsetOwner(obj.pcgetOwner());

                return;

            case 2:
                pcsetType(obj.pcgetType());

                return;

            case 3:
                pcsetVisitsInternal(obj.pcgetVisitsInternal());

                return;
        }

        throw new IllegalArgumentException();
    }
    
    @Override
    public void pcCopyFields(Object fromObj, int[] indices) {
        Pet obj = (Pet) fromObj;
        // Both instances must share one state manager, and it must be non-null; otherwise copying
        // is refused before any field changes.
        if (obj.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < indices.length; i++) {
            pcCopyField(obj, indices[i]);
        }
    }

    @Override
    public Class pcGetIDOwningClass() {
        // Resolves the Pet class on first call and caches it in petClass.
        return petClass != null ? petClass
                                : (petClass = classForName(
                "org.springframework.samples.petclinic.Pet"));
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    /**
     * Class caches filled on first use and shared by the static initializers and
     * pcGetIDOwningClass.
     */
    static Class namedEntityClass;
    static Class dateClass;
    static Class ownerClass;
    static Class petTypeClass;
    static Class setClass;
    static Class petClass;
    
    static  {
        // This block runs before the registration block below, which reads pcFieldNames and
        // pcFieldTypes.
        pcPCSuperclass = ((namedEntityClass != null) ? namedEntityClass : (namedEntityClass = classForName(
                "org.springframework.samples.petclinic.NamedEntity")));
        pcFieldNames = new String[] { "birthDate", "owner", "type", "visitsInternal"
         };
        pcFieldTypes = new Class[pcFieldNames.length];
        pcFieldTypes[0] = (((dateClass != null) ? dateClass : (dateClass = classForName(
                "java.util.Date"))));
        pcFieldTypes[1] = (((ownerClass != null) ? ownerClass : (ownerClass = classForName(
                "org.springframework.samples.petclinic.Owner"))));
        pcFieldTypes[2] = (((petTypeClass != null) ? petTypeClass : (petTypeClass = classForName(
                "org.springframework.samples.petclinic.PetType"))));
        pcFieldTypes[3] = (((setClass != null) ? setClass : (setClass = classForName(
                "java.util.Set"))));
    }
    
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can sit
     * inside static initializers and field expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


    // Registers the persistent field metadata with OpenJPA.
    static {
        // Flags follow the index order of pcFieldNames.
        pcFieldFlags = new byte[pcFieldNames.length];
        pcFieldFlags[0] = 26;
        pcFieldFlags[1] = 26;
        pcFieldFlags[2] = 26;
        pcFieldFlags[3] = 5;
        // Along with the metadata, registration passes a new Pet, so a Pet is constructed while
        // the class initializes.
        PCRegistry.register(petClass != null ? petClass
                                        : (petClass = classForName(
                "org.springframework.samples.petclinic.Pet")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Pet",
            new Pet());
    }
    
    protected Date pcgetBirthDate() {
        return birthDate;
    }

    protected void pcsetBirthDate(Date val) {
        birthDate = val;
    }

    protected Owner pcgetOwner() {
        return owner;
    }

    protected void pcsetOwner(Owner val) {
        owner = val;
    }

    protected PetType pcgetType() {
        return type;
    }

    protected void pcsetType(PetType val) {
        type = val;
    }

    protected Set pcgetVisitsInternal() {
        // Lazy creation means the raw getter never returns null, even after pcClearFields.
        if (visits == null) {
            visits = new HashSet();
        }

        return visits;
    }

    protected void pcsetVisitsInternal(Set val) {
        visits = val;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The result is taken before the default write, and the detached state is cleared after
        // the fields are written only when it was true.
        boolean serializing = pcSerializing();
        out.defaultWriteObject();
        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // Marks the instance as deserialized before its fields are read back.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        in.defaultReadObject();
    }
}
