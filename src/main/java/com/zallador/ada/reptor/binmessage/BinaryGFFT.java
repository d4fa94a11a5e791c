/*
 * Builds and holds the tree of message fields. addNewField creates the subclass for the requested
 * type. Trunk types are linked after the last trunk field, found by walking back from the previous
 * URBG. PE, MUPE and UNUSEDPE fields become children of the PE holder whose shortName matches the
 * group name, so a holder must be added before any member of its group. Every new field is also
 * appended to the flat list fields, which getPeHolder searches; dump starts at its first element
 * and follows nextTrunkField, descending into each holder through nextPeField.
 */
package com.zallador.ada.reptor.binmessage;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

import com.zallador.ada.reptor.binmessage.BinaryField.FIELDTYPE;

/**
 * class to hold the tree structure of the gfft fields.
 *
 */
public class BinaryGFFT {

  /**
   * The logger is obtained through BinaryTrace under BinaryMain's class name, so this output
   * shares that logger's configuration.
   */
  private final static Logger logger = BinaryTrace.getLogger(BinaryMain.class.getName());

  /**
   * Creation-order list of every field, members of periodic groups included; its first element is
   * where dump starts the trunk chain.
   */
  public ArrayList<BinaryField> fields = new ArrayList<BinaryField>();

  /**
   * dump the data structure.
   */
  public void dump() {

    // Needs at least one field, and the first one added must be on the trunk; an empty list makes
    // get(0) throw.
    BinaryField f = fields.get(0);

    do {

      switch (f.getFieldType()) {
      case NORMAL:
        logger.debug("DEBUG: i='"+ f.getElementIndex() + "', shortName='" + f.getShortName() + "', name='" + f.getName() + "'");
        break;
      case MU:
        logger.debug("DEBUG: i='"+ f.getElementIndex() + "', shortName='" + f.getShortName() + "', name='" + f.getName() + "', MU from '" + f.getStartIndex() + "' to '" + f.getEndIndex() + "'");
        break;
      case PEHOLDER:
        logger.debug("DEBUG: i='"+ f.getElementIndex() + "', shortName='" + f.getShortName() + "', name='" + f.getName() + "', PE HOLDER");

        // The holder's first child starts the nextPeField chain; a holder with no children yields
        // null here.
        BinaryField child = f.getChild(0);
        do {
          switch (child.getFieldType()) {
          case PE:
            logger.debug("DEBUG: i='"+ child.getElementIndex() + "', shortName='" + child.getShortName() + "', name='" + child.getName() + "', PE from '" + child.getStartIndex() + "' to '" + child.getEndIndex() + "'");
            break;
          case MUPE:
            logger.debug("DEBUG: i='"+ child.getElementIndex() + "', shortName='" + child.getShortName() + "', name='" + child.getName() + "', MUPE ix from '" + child.getStartIndex() + "' to '" + child.getEndIndex() + "', ix2 from '" + child.getSecondStartIndex() + "' to '" + child.getSecondEndIndex() + "'");
            break;
          case UNUSEDPE:
            logger.debug("DEBUG: i='"+ child.getElementIndex() + "', shortName='" + child.getShortName() + "', name='" + child.getName() + "' UNUSEDPE");
            break;
          // Any other child type is logged as an error and the walk continues with the next
          // sibling.
          default:
            BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot find PE Holder"));
          }
          child = child.getNextPeField();
        } while (child != null);
        break;
      case UNUSEDCOUNT:
        logger.debug("DEBUG: i='"+ f.getElementIndex() + "', shortName='" + f.getShortName() + "', name='" + f.getName() + "', UNUSEDCOUNT");
        break;
      case UNUSED:
        logger.debug("DEBUG: i='"+ f.getElementIndex() + "', shortName='" + f.getShortName() + "', name='" + f.getName() + "', UNUSED");
        break;
      default:
        BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot PE Holder"));
      }
      f = f.getNextTrunkField();

    } while (f != null);
  }

  /**
   * add a new field to the data structure.
   */
  public BinaryField addNewField(String name, FIELDTYPE type, String peGroupName, BinaryURBG previousURBG, BinaryURBG current) throws Exception {

    BinaryField returnField = null;
    BinaryField peHolder;
    BinaryField previousTrunkField = null;

    // PE-member types go under their holder, while the five trunk types are chained after the last
    // trunk field.
    switch (type) {
    case PE:
      peHolder = getPeHolder(peGroupName);
      returnField = new BinaryFieldPE(name);
      peHolder.addChild(returnField);
      break;
    case MUPE:
      peHolder = getPeHolder(peGroupName);
      returnField = new BinaryFieldMUPE(name);
      peHolder.addChild(returnField);
      break;
    case UNUSEDPE:
      peHolder = getPeHolder(peGroupName);
      returnField = new BinaryFieldUnusedPE(name);
      peHolder.addChild(returnField);
      break;
    case NORMAL:
      returnField = new BinaryFieldNormal(name);
      // previousURBG is null for the very first field, and then no link is made.
      previousTrunkField = this.findLastTrunkField(previousURBG);
      if (previousTrunkField != null) {
        previousTrunkField.setNextTrunkField(returnField);
      }
      break;
    case MU:
      returnField = new BinaryFieldMU(name);
      previousTrunkField = this.findLastTrunkField(previousURBG);
      if (previousTrunkField != null) {
        previousTrunkField.setNextTrunkField(returnField);
      }
      break;
    case PEHOLDER:
      returnField = new BinaryFieldPEHolder(name, peGroupName);
      previousTrunkField = this.findLastTrunkField(previousURBG);
      if (previousTrunkField != null) {
        previousTrunkField.setNextTrunkField(returnField);
      }
      break;
    case UNUSEDCOUNT:
      returnField = new BinaryFieldUnusedCount(name);
      previousTrunkField = this.findLastTrunkField(previousURBG);
      if (previousTrunkField != null) {
        previousTrunkField.setNextTrunkField((returnField));
      }
      break;
    case UNUSED:
      returnField = new BinaryFieldUnused(name);
      previousTrunkField = this.findLastTrunkField(previousURBG);
      if (previousTrunkField != null) {
        previousTrunkField.setNextTrunkField((returnField));
      }
      break;
    // All eight FIELDTYPE constants are handled above, so this only logs for an unexpected value.
    default:
      BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot PE Holder"));
    }

    returnField.setUrbg(current);
    // Added to the flat list whatever the type, so group members appear both here and under their
    // holder.
    fields.add(returnField);

    return returnField;
  }

  // starting with the current g try to find the previous trunk field
  private BinaryField findLastTrunkField(BinaryURBG g) throws Exception {

    // A null start means the new field has no predecessor.
    if (g == null) {
      return null;
    }

    // Walks back until a trunk type is found; e.g. with URBGs A(NORMAL) <- B(PE) <- C(MUPE),
    // starting at C skips C and B and returns A's field.
    do {
      FIELDTYPE t = g.field.getFieldType();
      if (t == FIELDTYPE.MU || t == FIELDTYPE.NORMAL || t == FIELDTYPE.PEHOLDER
          || t == FIELDTYPE.UNUSED || t == FIELDTYPE.UNUSEDCOUNT) {
        return g.field;
      }
      g = g.previousURBG;
    } while (g != null);

    // Reached only if every URBG back to the start carries a PE, MUPE or UNUSEDPE field.
    throw new Exception("Cannot find previous trunk field.");
  }

  // find the PE Holder
  private BinaryField getPeHolder(String peGroupName) {

    BinaryField currentField = null;
    Iterator<BinaryField> itr = fields.iterator();

    // Linear scan in creation order; the first PEHOLDER whose shortName equals peGroupName wins,
    // and non-holders are skipped before equals is called.
    while (itr.hasNext()) {
      currentField = itr.next();
      if (currentField.getFieldType() != FIELDTYPE.PEHOLDER) {
        // do nothing
      } else if (currentField.getShortName().equals(peGroupName)) {
        return currentField;
      }
    }
    // When no holder matches, the error is logged and null is returned to the caller.
    BinaryTrace.stackTraceToError(logger, new Exception("ERROR: Cannot find PE Holder "+peGroupName));

    return null;
  }
}
