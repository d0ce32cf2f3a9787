/*
 * Keeps in-memory Contact objects for the store's records whose token is "contact", indexed by
 * record name, by lookup key and by email. The constructor scans the existing records and then
 * registers itself as a listener on the storage session. onEvent then keeps the list and its
 * indexes in step with field changes, additions and deletions. unregister removes the listener.
 */
package app.album;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.store.ChangeHandler;
import app.store.DatabaseEvent;
import app.store.DatabaseInfo;
import app.store.RecordDatabase;
import app.store.Transformer;

public class ContactList implements ChangeHandler {

   private AlbumManager owner;
   private RecordDatabase storage;
   private Transformer session;

   /**
    * contacts keeps the order in which contacts were added; the three hashtables index the same
    * objects.
    */
   private Vector contacts;
   private Hashtable contactsByRecordId;
   private Hashtable contactsByLookupKey;
   private Hashtable contactsByEmail;

   public ContactList(AlbumManager owner, RecordDatabase storage, Transformer session) {
      this.owner = owner;
      this.storage = storage;
      this.session = session;
      contacts = new Vector();
      contactsByRecordId = new Hashtable();
      contactsByLookupKey = new Hashtable();
      contactsByEmail = new Hashtable();
      loadContacts();
   }

   private void loadContacts() {
      Enumeration items = storage.listRecords(session);
      while (items.hasMoreElements()) {
         DatabaseInfo item = (DatabaseInfo) items.nextElement();
         if ("contact".equals(item.getToken()))
            addContact(item);
      }
      // The listener is added only after the initial scan has finished.
      storage.getSession().addListener(this);
   }

   /**
    * A record name that is already indexed is skipped, so a repeated RECORD_ADDED event does not
    * create duplicates. Any Throwable is swallowed, which leaves that record out of the list.
    */
   private void addContact(DatabaseInfo item) {
      try {
         if (!contactsByRecordId.containsKey(item.getName())) {
            Contact contact = new Contact(storage, session, item);
            contacts.addElement(contact);
            contactsByRecordId.put(item.getName(), contact);
            String lookupKey = contact.getLookupKey();
            if (lookupKey.length() > 0) {
               // Empty lookup keys are not indexed. Field-change events re-index only the email,
               // so this entry keeps the key the contact had when it was added.
               contactsByLookupKey.put(lookupKey, contact);
            }
            String email = contact.getEmail();
            if (email.length() > 0) {
               // Two contacts with the same email share one slot, and the contact added later
               // wins.
               contactsByEmail.put(email, contact);
            }
         }
      } catch (Throwable e) {
      }
   }

   public Enumeration getContacts() {
      return contacts.elements();
   }

   /**
    * Returns null when no contact has that email.
    */
   public Contact getContactByEmail(String email) {
      return (Contact) contactsByEmail.get(email);
   }

   public void onEvent(DatabaseEvent event) {
      if (event.getType() == DatabaseEvent.FIELD_VALUE_CHANGED) {
         if (event.getBase() == storage) {
            // Field-change events for records outside this list find no contact and are ignored.
            Contact contact = (Contact) contactsByRecordId.get(event.getItem().getName());
            if (contact != null) {
               String oldEmail = contact.getEmail();
               contact.reloadField(event.getMessage());
               // A changed email moves the contact in the email index.
               if (!oldEmail.equals(contact.getEmail())) {
                  // The two-argument remove deletes the entry only while it still maps to this
                  // contact, so another contact that holds the same email is not evicted.
                  contactsByEmail.remove(oldEmail, contact);
                  if (contact.getEmail().length() > 0)
                     contactsByEmail.put(contact.getEmail(), contact);
               }
            }
         }
      } else if (event.getType() == DatabaseEvent.RECORD_ADDED && event.getBase() == storage)
         addContact(event.getItem());
      else if (event.getType() == DatabaseEvent.RECORD_DELETED) {
         // Deletions are not filtered by storage. The deleted record's uid is matched against
         // record names.
         Contact contact = (Contact) contactsByRecordId.get(event.getDeletedRecord().getUid());
         if (contact != null) {
            contacts.removeElement(contact);
            contactsByRecordId.remove(event.getDeletedRecord().getUid());
            // The contact is removed under its current lookup key.
            contactsByLookupKey.remove(contact.getLookupKey());
            contactsByEmail.remove(contact.getEmail(), contact);
         }
      }
   }

   public void unregister() {
      storage.getSession().removeListener(this);
   }

}
