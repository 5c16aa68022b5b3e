/*
 * Builds a fixed table of 300 Hindi interface strings, storing keys 1500 through 1799 in array
 * slots 0 through 299 by subtracting a base of 1500 from each key. The single private static
 * method makeH creates a new array on every call, fills it in one straight pass with no loops,
 * branches or shared state, and returns it. Entries mix whole labels, full sentences and fragments
 * with leading spaces, bullets or trailing colons, which read correctly only when joined with
 * other text. The order of the assignments does not matter because each key is written exactly
 * once; what matters is that every key minus 1500 stays inside the array.
 */
package com.ralnoza.app;

/**
 * Fixed table of Hindi display strings.
 */
final class StrChunk18 {

    /**
     * Returns a newly allocated array on each call, so a caller that keeps the result owns it, and
     * changes to it do not reach later calls. Lookup works by subtracting 1500 from a key, so key
     * 1637 is read from slot 137.
     */
    private static String[] makeH() {
        // Sizes the array from the first and last key so the bounds stay readable: 1799 - 1500 + 1
        // = 300 slots, indexed 0 to 299. Adding a key above 1799 without raising the upper bound
        // here throws ArrayIndexOutOfBoundsException, because Java arrays cannot grow after
        // creation.
        String[] h = new String[1799 - 1500 + 1];
        // Every key from 1500 to 1799 below is assigned exactly once, so no slot is left holding
        // null. A key skipped in an edit would leave its slot null, and any caller joining that
        // slot with other text would then get the literal word null.
        h[1500 - 1500] = "इकाइयाँ/बैग";                              // Units/bag
        h[1501 - 1500] = "बनाई गई इकाइयाँ/बैग";                              // Units/bag produced
        // Starts with a space and a bullet and ends with a colon and a space, so the text before
        // it supplies a number and the text after it supplies a cost. Trimming either end would
        // run the words together.
        h[1502 - 1500] = " इकाइयाँ • उत्पादन लागत: ";               // "units • production cost"
        h[1503 - 1500] = "अज्ञात";                                // unknown
        // Slots 1504 and 1505 hold the same text, but they are separate strings; editing one does
        // not change the other. The same holds for the other repeated pairs and triples in this
        // table, such as 1549 and 1550.
        h[1504 - 1500] = "अनलॉक करें";                               // unlock
        h[1505 - 1500] = "अनलॉक करें";                               // unlock
        // A complete sentence; it ends without a space or colon and so is shown alone rather than
        // joined to a value.
        h[1506 - 1500] = "पहले पासकोड से अनलॉक करें";                               // unlock with passcode first
        h[1507 - 1500] = "बिना सहेजे बदलाव";                               // unsaved changes
        h[1508 - 1500] = "असामान्य खर्च";                               // unusual expense
        h[1509 - 1500] = "इस तारीख़ तक";                               // up to this date
        h[1510 - 1500] = "बिल दर से बिक्री कीमत अपडेट करें";                               // update sale price from bill rate
        // One of three strings for the same label. This one has a leading bullet and a trailing
        // colon and space for use in the middle of a line, slot 1512 is the bare label, and slot
        // 1513 keeps only the trailing separator.
        h[1511 - 1500] = " • उपयोग इकाई: ";               // "use-unit"
        h[1512 - 1500] = "उपयोग इकाई";                               // use-unit
        h[1513 - 1500] = "उपयोग इकाई: ";               // "use-unit", short
        // The longest entry in this stretch. It holds a question followed by a hint, so the whole
        // text belongs in one display string and should not be split across keys.
        h[1514 - 1500] = "उपयोग इकाई: उत्पादन में मात्रा किस इकाई में लिखी जाएगी? रसायनों आदि के लिए ग्राम चुनें";
        // Contains the Latin unit symbol kg inside Hindi text. The value is fixed here and not
        // built from any unit setting.
        h[1515 - 1500] = "उपयोग इकाई: kg";                                    // "use-unit: kg"
        // Starts and ends with a space, so it is meant to sit between a preceding value and a
        // following one, such as a count and a unit.
        h[1516 - 1500] = " • आज उपयोग किया गया ";
        // Ends with a colon and a space, ready for a count to be appended; key 1517 lands in slot
        // 17.
        h[1517 - 1500] = "मान्य पंक्तियाँ: ";
        h[1518 - 1500] = " • मूल्य ";
        h[1519 - 1500] = "डेबिट = क्रेडिट का सत्यापन";                                // debit = credit check
        // Only a word and a trailing space, so it depends on a version string being appended after
        // it to form a full label.
        h[1520 - 1500] = "संस्करण ";
        // Starts with a closing parenthesis, so the text placed before it must open the bracket,
        // for example with a count. The arrow at the end is part of the stored string.
        h[1521 - 1500] = ") — सभी ऑर्डर देखें ←";
        h[1522 - 1500] = ") — सभी पार्टियाँ देखें ←";
        h[1523 - 1500] = "बनाया गया बिल देखें";
        h[1524 - 1500] = "बनाया गया बिल देखें — सं. ";
        h[1525 - 1500] = "पूरा खाता देखें";
        h[1526 - 1500] = "स्टॉक देखें";
        h[1527 - 1500] = "बिना सहेजा फ़ॉर्म छोड़ते समय चेतावनी दें";                                // unsaved-form-warning
        // The word for this value appears in four forms across slots 1529 to 1531: with a bullet
        // and colon, with a leading comma and trailing space, and bare. Each form is chosen for
        // where it sits in a sentence, so they cannot be merged.
        h[1528 - 1500] = " आपकी सूची में नहीं मिला — दर्ज करने से पहले उसे बनाना होगा।";
        h[1529 - 1500] = " • बर्बादी: ";                                      // wastage
        h[1530 - 1500] = ", बर्बादी ";                                      // wastage, short
        h[1531 - 1500] = "बर्बादी";                               // wastage
        h[1532 - 1500] = "बर्बादी विश्लेषण";                               // wastage analysis
        h[1533 - 1500] = "बर्बादी (बैग)";                               // wastage (bags)
        h[1534 - 1500] = "बर्बादी लागत समाहित: ";                               // wastage cost included
        h[1535 - 1500] = "बर्बादी प्रतिशत: ";                               // wastage percent
        // Starts with a space and contains a multiplication sign and a closing parenthesis with no
        // opening one, so the preceding text must supply an opening bracket and a number. The
        // sentence then runs to its own end.
        h[1536 - 1500] = " बर्बाद/अस्वीकृत बैग × प्रति बैग लागत) — यह लागत अच्छे बैगों की कीमत में पहले से शामिल है";
        h[1537 - 1500] = "वेबसाइट";                                    // website
        h[1538 - 1500] = "सप्ताह कार्ड — ";                               // week card —
        h[1539 - 1500] = "सप्ताह विवरण";                               // week detail
        h[1540 - 1500] = "वज़न";                                    // weight
        h[1541 - 1500] = "वज़न (कच्चा माल kg)";                               // weight (raw material kg)
        h[1542 - 1500] = "स्वागत है";                                    // welcome
        h[1543 - 1500] = "WhatsApp नंबर";                               // WhatsApp number
        // Contains a quoted list name written with escaped double quotes; removing the backslashes
        // would end the Java literal early and the file would not compile.
        h[1544 - 1500] = "चालू होने पर, इस कच्चे माल की खरीद पंक्तियों पर बैच नंबर और समाप्ति फ़ील्ड आएँगे और लॉट \"बैच अनुसार स्टॉक\" सूची में दिखेगा।";
        // Uses the same escaped quoted list name as slot 1544, so a change to that name in one
        // entry should be matched in the other for the two to agree.
        h[1545 - 1500] = "चालू होने पर, इस आइटम के उत्पादन बैच \"बैच अनुसार स्टॉक\" सूची में आएँगे। यह केवल संदर्भ सूची है — यह लागत/स्टॉक लेखा नहीं बदलती।";
        h[1546 - 1500] = "कौन सा रिकॉर्ड कब बनाया, बदला या हटाया गया — प्रमाण सहित";
        h[1547 - 1500] = "व्हाइट लेबल मोड — आपकी अपनी ब्रांडिंग";  // white-label
        // Padded on both sides with spaces and led by a bullet, so it is used in the middle of a
        // line between other values.
        h[1548 - 1500] = " • थोक ";                                      // "wholesale"
        h[1549 - 1500] = "थोक कीमत";                                // wholesale price
        h[1550 - 1500] = "थोक कीमत";                                // wholesale price
        h[1551 - 1500] = "थोक कीमत — ";                               // wholesale price —
        h[1552 - 1500] = "थोक कीमत (वैकल्पिक)";                               // wholesale price (optional)
        h[1553 - 1500] = "किसका शेष कितना पुराना है — वसूली प्राथमिकता के साथ";
        h[1554 - 1500] = "निकासी: ";                                   // withdrawal
        h[1555 - 1500] = "मज़दूर नहीं मिला";                               // worker not found
        h[1556 - 1500] = "मज़दूर, साप्ताहिक कार्ड, भुगतान";
        h[1557 - 1500] = "कार्य दिवस: ";                                     // work days
        h[1558 - 1500] = "नया ऑर्डर लिखें";                       // write a new order
        // The digits inside the parentheses are part of the sample shown to the user; the code
        // does not check or use them.
        h[1559 - 1500] = "कोड लिखें (जैसे 890123456789)";           // write a code (e.g...)
        h[1560 - 1500] = "आइटम का नाम लिखें या नीचे से चुनें";
        h[1561 - 1500] = "नाम लिखें और मात्रा व दर दर्ज करें";
        // A long message with brackets and a dash kept in one string, so the whole explanation is
        // shown as one block under a single key.
        h[1562 - 1500] = "नई दरें लिखें (जो न बदलना हो उसे खाली छोड़ दें) — प्रभाव प्रत्येक उत्पाद की वर्तमान विधि (फ़ॉर्मूलेशन) से गिना जाता है। सुझाई गई कीमत केवल सुझाव है; यह अपने आप लागू नहीं होती।";
        h[1563 - 1500] = "पार्टी का नाम लिखें";                       // write party name
        h[1564 - 1500] = "कच्चे माल/आइटम का नाम लिखें या नीचे से चुनें";
        h[1565 - 1500] = "कच्चे माल का नाम लिखें या नीचे से चुनें";
        // Mentions a Latin-script screen name inside the Hindi text; the stored word is fixed and
        // is not looked up from anywhere else.
        h[1566 - 1500] = "अपना विवरण एक बार लिखें — यही विवरण हर बिल (इनवॉइस) के ऊपर और ऐप की पहली स्क्रीन पर दिखेगा। आप बाद में Setup से कभी भी बदल सकते हैं।";
        h[1567 - 1500] = "अपनी इकाई लिखें";
        // Differs from slots 1567 and 1569 only by a trailing ellipsis character, which makes it
        // the variant for hint text; the other two are identical to each other.
        h[1568 - 1500] = "अपनी इकाई लिखें…";                                // write your unit...
        h[1569 - 1500] = "अपनी इकाई लिखें";
        h[1570 - 1500] = "गलत पासकोड";
        h[1571 - 1500] = "गलत पासकोड — फिर से कोशिश करें";             // wrong passcode — try again
        h[1572 - 1500] = "वर्ष का लाभ और हानि (सारांश)";
        h[1573 - 1500] = "हाँ";
        h[1574 - 1500] = "हाँ, सब कुछ मिटा दें";
        h[1575 - 1500] = "हाँ, सहेजें";
        h[1576 - 1500] = "आपको प्राप्त करना है";
        h[1577 - 1500] = "आपने यह फ़ॉर्म बिना सहेजे बदला है। बिना सहेजे वापस जाएँ?";
        h[1578 - 1500] = "आपका नाम";
        h[1579 - 1500] = "आपका नाम (मालिक)";
        // The message says a blank value gives plain numbers, so the entry describes how an empty
        // setting is read; the string itself holds no logic.
        h[1580 - 1500] = "प्रत्येक दस्तावेज़ नंबर से पहले आपका शब्द — सादे नंबरों के लिए खाली छोड़ दें।";
        h[1581 - 1500] = "अतिरिक्त इकाई जोड़ें";
        h[1582 - 1500] = "नई कस्टम इकाई जोड़ें";
        h[1583 - 1500] = "इकाइयाँ सौंपें";
        h[1584 - 1500] = "आधार इकाई";
        h[1585 - 1500] = "इकाइयाँ लागू हुईं";
        h[1586 - 1500] = "सभी पर लागू करें";
        h[1587 - 1500] = "इस आइटम के पुराने रिकॉर्ड हैं — पुरानी लाइनें नहीं बदलेंगी";
        h[1588 - 1500] = "ठीक";                                  // okay
        h[1589 - 1500] = "पूर्वावलोकन";                                // preview
        h[1590 - 1500] = "समस्याएँ";                                  // problems
        h[1591 - 1500] = "श्रेणी";                                    // category
        h[1592 - 1500] = "आइटम की इकाई बदलें";                               // change the item's unit
        h[1593 - 1500] = "इकाई चुनें";                               // choose a unit
        // Written as a question with the number 1 on the left side of the equals sign, so the
        // user's answer is the count of base units in one secondary unit.
        h[1594 - 1500] = "1 द्वितीयक इकाई = कितनी आधार इकाइयाँ?";
        h[1595 - 1500] = "कस्टम इकाइयाँ";                               // custom units
        h[1596 - 1500] = "इकाई का नाम";                               // unit name
        h[1597 - 1500] = "अभी कोई कस्टम इकाई नहीं";                               // no custom unit yet
        h[1598 - 1500] = "प्रतीक (जैसे ड्रम)";                              // symbol (e.g...)
        h[1599 - 1500] = "हटाएँ";                                 // remove
        h[1600 - 1500] = "प्रदर्शन इकाई";
        h[1601 - 1500] = "रूपांतरण धनात्मक संख्या होना चाहिए";
        h[1602 - 1500] = "इकाई सेटअप में समस्या है";
        h[1603 - 1500] = "आधार इकाई मान्य नहीं है";                       // base unit is not valid
        h[1604 - 1500] = "कुछ इकाइयाँ आधार इकाई तक नहीं पहुँचतीं";
        h[1605 - 1500] = "अतिरिक्त पैकेजिंग इकाइयाँ";                   // extra packaging units
        h[1606 - 1500] = "गुणक";                                  // multiplier
        h[1607 - 1500] = "संदर्भ इकाई में मात्रा";
        h[1608 - 1500] = "इकाई परिवर्तन इतिहास";                       // unit change history
        h[1609 - 1500] = "आइटम इकाइयाँ";                               // item units
        // The parenthesised part says a blank field means not set, so an empty input is a distinct
        // state rather than zero.
        h[1610 - 1500] = "एक मन = कितने किग्रा (खाली = सेट नहीं)";
        // Pairs with slot 1610: a full sentence saying the conversion changes only when the user
        // enters a kilogram value there.
        h[1611 - 1500] = "नोट: सिस्टम कुछ भी नहीं मानता — मन तभी बदलेगा जब आप यहाँ किग्रा लिखेंगे।";
        h[1612 - 1500] = "अनुमति (पुराना तरीका)";                      // allow (old way)
        h[1613 - 1500] = "रोकें";                                 // block
        // An error sentence for the blocking choice, slot 1613, while slot 1617 is the question
        // for the warning choice, slot 1616; the three choices in this group start at slot 1612.
        h[1614 - 1500] = "स्टॉक नकारात्मक हो जाएगा — बिल सहेजा नहीं जा सकता";
        h[1615 - 1500] = "नकारात्मक स्टॉक नीति";                       // negative stock policy
        h[1616 - 1500] = "चेतावनी देकर आगे बढ़ें";                       // warn and continue
        // Ends with a question mark, so it is shown as a confirmation prompt rather than a plain
        // notice.
        h[1617 - 1500] = "कुछ आइटम का स्टॉक नकारात्मक हो जाएगा। फिर भी सहेजें?";
        h[1618 - 1500] = "कोई नहीं";                                // none
        h[1619 - 1500] = "प्रति-इकाई कीमतें";                           // per-unit prices
        h[1620 - 1500] = "डिफ़ॉल्ट क्रय इकाई";                          // default purchase unit
        h[1621 - 1500] = "क्रय मूल्य";                              // purchase price
        h[1622 - 1500] = "मात्रा दशमलव";                              // quantity decimals
        h[1623 - 1500] = "किस इकाई के सापेक्ष";
        h[1624 - 1500] = "डिफ़ॉल्ट विक्रय इकाई";                        // default sale unit
        h[1625 - 1500] = "विक्रय मूल्य";                              // sale price
        h[1626 - 1500] = "इकाइयाँ सहेजें";                             // save units
        h[1627 - 1500] = "इकाइयाँ सहेजी गईं";                           // units saved
        h[1628 - 1500] = "इकाई खोजें";                               // search unit
        h[1629 - 1500] = "द्वितीयक इकाई";                             // secondary unit
        h[1630 - 1500] = "आइटम चुनें";                               // choose item
        h[1631 - 1500] = "इकाई सेटिंग्स";                              // unit settings
        h[1632 - 1500] = "इकाइयाँ";                                 // units
        h[1633 - 1500] = "आधार इकाइयों में देखें";
        h[1634 - 1500] = "प्रदर्शन इकाइयों में देखें";
        h[1635 - 1500] = "थोक मूल्य";                              // "wholesale price"
        // A full paragraph kept in one entry; it reads as a self-contained notice and takes no
        // appended value.
        h[1636 - 1500] = "यह अपडेट आवश्यक है। नई प्रविष्टियाँ शुरू करने के लिए अपडेट करें — आपका सारा पुराना डेटा सुरक्षित है और आप उसे देख सकते हैं।";
        // Ends with a colon and a space so that a day count can follow, for example the count 5
        // joined right after the colon.
        h[1637 - 1500] = "चेतावनी: यह संस्करण जल्द बंद हो जाएगा। शेष दिन: ";
        h[1638 - 1500] = "बाद में";                                // later
        // Ends with a colon and a space for a version string; slot 1647 uses the same pattern for
        // the current version.
        h[1639 - 1500] = "नया संस्करण: ";                                // new version
        h[1640 - 1500] = "अभी अपडेट करें";                                // update now
        h[1641 - 1500] = "लिंक नहीं खुल सका — अपडेट करने के लिए ब्राउज़र में app.example/download खोलें";
        // A full sentence that ends with its own full stop, so nothing is appended after it.
        h[1642 - 1500] = "पुराना संस्करण: नई प्रविष्टियाँ बंद हैं — कृपया पहले ऐप अपडेट करें। आपका डेटा सुरक्षित है।";
        h[1643 - 1500] = "ऐप अपडेट";                                // app update
        h[1644 - 1500] = "नया संस्करण उपलब्ध है";                                // new version available
        h[1645 - 1500] = "मेरा डेटा देखें (केवल पढ़ें)";
        h[1646 - 1500] = "नया क्या है";
        h[1647 - 1500] = "आपका वर्तमान संस्करण: ";                                // your current version
        h[1648 - 1500] = "सभी";                                       // all
        // Keeps the Latin acronym JSON inside the Hindi text as written.
        h[1649 - 1500] = "उन्नत: JSON बदलें";
        h[1650 - 1500] = "ड्राफ़्ट बनाएँ";                                     // create draft
        h[1651 - 1500] = "विवरण भरें";                          // fill details
        h[1652 - 1500] = "चुनें";                                    // choose
        h[1653 - 1500] = "श्रेणी";                                    // category
        h[1654 - 1500] = "मौजूदा श्रेणी चुनें";
        h[1655 - 1500] = "इकाई चुनें";
        h[1656 - 1500] = "भुगतान दर्ज हो गया";                    // payment recorded
        // Ends with a dash and a space, so a value such as an amount or a name is expected to
        // follow on the same line.
        h[1657 - 1500] = "चेक क्लियर — ";
        // A yes-or-no question; slots 1660 and 1661 hold the two answer labels that follow it.
        h[1658 - 1500] = "क्या इस चेक का भुगतान भी दर्ज करें?";
        h[1659 - 1500] = "चेक क्लियर हो गया";                         // cheque cleared
        h[1660 - 1500] = "भुगतान दर्ज करें";
        h[1661 - 1500] = "नहीं, केवल रजिस्टर";                   // no, only register
        h[1662 - 1500] = "क्रॉस नियम जोड़ें";                         // add a cross rule
        // The parenthesised formula with a question mark is a hint for a ratio field and is not
        // parsed by this table.
        h[1663 - 1500] = "अनुपात (1 पहला = ? दूसरा)";
        h[1664 - 1500] = "इस इकाई से";                               // from this unit
        // States the rule for a valid cross rule: two different units and a ratio greater than 0.
        // The string only describes the rule; the check itself is not made here.
        h[1665 - 1500] = "अमान्य नियम: दो अलग इकाइयाँ और 0 से बड़ा अनुपात चुनें";
        h[1666 - 1500] = "कोई क्रॉस नियम नहीं";                             // no cross rule
        h[1667 - 1500] = "क्रॉस-यूनिट नियम";                         // cross-unit rules
        h[1668 - 1500] = "इस इकाई में";                             // in this unit
        h[1669 - 1500] = "हटाएँ";                                 // remove
        h[1670 - 1500] = "समूह";                                 // group
        h[1671 - 1500] = "मौजूदा समूह चुनें";                      // choose an existing group
        h[1672 - 1500] = "बिल रोकें";                                // stop bills
        h[1673 - 1500] = "कोई रोका बिल नहीं";                               // no stopped bill
        h[1674 - 1500] = "फिर शुरू करें";                               // restart
        h[1675 - 1500] = "बिल रोक दिया गया";                       // bill stopped
        h[1676 - 1500] = "रोके गए बिल";                       // stopped bills
        // Ends with a colon and a space, ready for an item name to be appended.
        h[1677 - 1500] = "आइटम: ";               // item:
        h[1678 - 1500] = "भुगतान खाता";                       // payment account
        h[1679 - 1500] = "खरीद बिल बनाएँ";                         // create a purchase bill
        h[1680 - 1500] = "खरीद बिल बन गया";                       // purchase bill created
        h[1681 - 1500] = "नया खरीद ऑर्डर";                         // new purchase order
        h[1682 - 1500] = "खरीद ऑर्डर नं. ";                         // purchase order no.
        h[1683 - 1500] = "कोई खरीद ऑर्डर नहीं";                            // no purchase order
        h[1684 - 1500] = "बंद";                                  // closed
        h[1685 - 1500] = "खुला";                                 // open
        h[1686 - 1500] = "खरीद ऑर्डर";                         // purchase order
        h[1687 - 1500] = "खोजें";
        h[1688 - 1500] = "दस्तावेज़";                               // document
        h[1689 - 1500] = "पार्टी, आइटम या दस्तावेज़ खोजें";                  // search party, item or doc
        h[1690 - 1500] = "आइटम";                                 // item
        h[1691 - 1500] = "कुछ नहीं मिला";                            // nothing found
        h[1692 - 1500] = "पार्टियाँ";                              // parties
        h[1693 - 1500] = "समय";                                  // time
        h[1694 - 1500] = "प्रति बैग लागत दरें";                   // cost rates per bag
        h[1695 - 1500] = "छूट %";                                  // "discount %"
        h[1696 - 1500] = "अभी कोई आइटम नहीं";                             // no item yet
        h[1697 - 1500] = "अभी कोई पार्टी नहीं";                            // no party yet
        h[1698 - 1500] = "समाप्त हो गया";                         // expired
        h[1699 - 1500] = "30 दिनों में समाप्त";                         // expiring within 30 days
        h[1700 - 1500] = "समाप्ति चेतावनी";                         // expiry warning
        h[1701 - 1500] = "पता";                                    // address
        h[1702 - 1500] = "श्रेणी";                                    // category
        h[1703 - 1500] = "शहर";                                    // city
        h[1704 - 1500] = "कोड";                                    // code
        h[1705 - 1500] = "दिशा (लेना/देना)";                      // direction
        h[1706 - 1500] = "समूह";                                 // group
        h[1707 - 1500] = "कम स्टॉक स्तर";                            // low stock level
        h[1708 - 1500] = "नाम";                                    // name
        h[1709 - 1500] = "प्रारंभिक शेष";                         // opening balance
        h[1710 - 1500] = "प्रारंभिक स्टॉक";                           // opening stock
        h[1711 - 1500] = "फ़ोन";                                    // phone
        h[1712 - 1500] = "मूल्य (प्रति पैक)";                     // price (per pack)
        h[1713 - 1500] = "खरीद मूल्य";                         // purchase price
        h[1714 - 1500] = "बिक्री मूल्य";                           // sale price
        h[1715 - 1500] = "मुफ़्त मात्रा";                          // free quantity
        h[1716 - 1500] = "खराब पंक्तियाँ";                           // bad rows
        h[1717 - 1500] = "ग्राहक";                                 // client/customer
        h[1718 - 1500] = "अभी आयात करें";                                // import now
        // Ends with a colon but no trailing space, unlike most other label-plus-value entries
        // here, so any value joined directly after it will touch the colon.
        h[1719 - 1500] = "आयात पूर्ण:";                // import complete:
        h[1720 - 1500] = "फ़ाइल में डेटा नहीं मिला";                           // no data found in file
        // Names two file types in Latin script and lays out a two-step order, match and preview
        // first and then import, in a single sentence.
        h[1721 - 1500] = "Excel या CSV फ़ाइल से पार्टी और आइटम एक साथ जोड़ें। पहले कॉलम मिलान और पूर्वावलोकन होगा, फिर आयात।";
        h[1722 - 1500] = "कॉलम मिलाएँ";                               // match columns
        // A two-sentence hint kept as one entry, so both sentences always appear together.
        h[1723 - 1500] = "प्रत्येक फ़ील्ड के लिए सही फ़ाइल कॉलम चुनें। स्वचालित अनुमान लगा दिया गया है।";
        h[1724 - 1500] = "कच्चा माल";                             // raw material
        h[1725 - 1500] = "— कोई नहीं —";                             // none
        h[1726 - 1500] = "CSV फ़ाइल चुनें";                         // choose a CSV file
        h[1727 - 1500] = "डुप्लिकेट नीति";                        // duplicate policy
        h[1728 - 1500] = "डुप्लिकेट छोड़ें";                        // skip duplicates
        h[1729 - 1500] = "डुप्लिकेट अपडेट करें";                        // update duplicates
        h[1730 - 1500] = "पूर्वावलोकन";                                // preview
        h[1731 - 1500] = "उत्पाद";                                // product
        h[1732 - 1500] = "पंक्तियाँ";                           // rows
        h[1733 - 1500] = "छोड़े गए";                                // skipped
        h[1734 - 1500] = "आपूर्तिकर्ता";                              // supplier
        h[1735 - 1500] = "CSV आयात (पार्टी / आइटम)";   // CSV import (party / item)
        h[1736 - 1500] = "वैध";                                   // valid
        h[1737 - 1500] = "संख्या";                                // number
        h[1738 - 1500] = "पंक्ति बदलें";                                // change row
        h[1739 - 1500] = "आइटम सूची खोलें";                      // open item list
        h[1740 - 1500] = "बिल बन गया";                       // bill created
        h[1741 - 1500] = "खुला";                                 // open
        h[1742 - 1500] = "त्वरित कार्य";                                   // quick actions
        h[1743 - 1500] = "सभी बकायादारों को याद दिलाएँ";                   // remind all debtors
        h[1744 - 1500] = "अनुस्मारक सूची पूर्ण";                      // reminder list complete
        h[1745 - 1500] = "कोई बकाया पार्टी नहीं";                          // no outstanding party
        h[1746 - 1500] = "छोड़ें";                                  // skip
        h[1747 - 1500] = "देय सीमा दिन (केवल हाइलाइट)";               // due limit days (highlight only)
        h[1748 - 1500] = "अनुस्मारक संदेश (टेम्प्लेट)";               // reminder message (template)
        // Holds three brace-wrapped tokens, {name}, {amount} and {company}, which the sentence
        // itself describes as standing for the party name, the amount and the user's company. The
        // braces and the Latin words inside them are plain characters here, and the sentence also
        // says a blank template falls back to a standard message.
        h[1749 - 1500] = "अपना संदेश लिखें — {name} पार्टी का नाम, {amount} राशि, {company} आपकी कंपनी। खाली छोड़ने पर मानक संदेश चलेगा।";
        h[1750 - 1500] = "भुगतान अनुस्मारक सेटिंग्स";               // payment reminder settings
        h[1751 - 1500] = "खतरनाक क्षेत्र";                           // "danger zone"
        h[1752 - 1500] = "पूर्ण रीसेट";                                // full reset
        h[1753 - 1500] = "फर्म और लाइसेंस";                      // firm and license
        h[1754 - 1500] = "फर्म बदलें, लाइसेंस, ब्रांडिंग";
        h[1755 - 1500] = "सामान्य";                                 // general
        h[1756 - 1500] = "प्रोफ़ाइल, भाषा, तिथि, अनुस्मारक";
        h[1757 - 1500] = "मॉड्यूल";                                // modules
        h[1758 - 1500] = "जो भाग उपयोग नहीं, बंद करें";
        h[1759 - 1500] = "पार्टी और आइटम";                      // parties and items
        h[1760 - 1500] = "उत्पाद, कच्चा माल, लागत मदें";
        h[1761 - 1500] = "प्रिंट और थीम";                           // print and theme
        h[1762 - 1500] = "चालान थीम, प्रिंटर, दस्तावेज़ उपसर्ग";
        h[1763 - 1500] = "सुरक्षा और टीम";                            // security and team
        h[1764 - 1500] = "पासकोड और टीम प्रोफ़ाइल";
        h[1765 - 1500] = "लेन-देन";                              // transactions
        h[1766 - 1500] = "बिल नियम, शर्तें, परिवहन, कस्टम फ़ील्ड";
        h[1767 - 1500] = "हस्ताक्षर जोड़ें";                         // add signature
        h[1768 - 1500] = "हस्ताक्षर बदलें";                         // change signature
        h[1769 - 1500] = "हस्ताक्षर हटाएँ";                         // remove signature
        h[1770 - 1500] = "हस्ताक्षर छवि";                           // signature image
        h[1771 - 1500] = "स्थिति";                                  // status
        // The leading digit and colon are part of the stored text, so moving this entry to another
        // key does not renumber it. The same holds for slots 1773 and 1774.
        h[1772 - 1500] = "4: पतली पट्टी";                              // "4: thin strip"
        h[1773 - 1500] = "5: रेखांकित";                            // "5: underlined"
        h[1774 - 1500] = "6: दो-रंगा";                                      // "6: two-colour"
        h[1775 - 1500] = "असमूहित";                                     // ungrouped
        h[1776 - 1500] = "पता जोड़ें";                                   // add address
        h[1777 - 1500] = "पते का नाम (जैसे घर / दुकान)";       // address name
        h[1778 - 1500] = "पूरा पता";                                    // full address
        h[1779 - 1500] = "पते";                                     // addresses
        h[1780 - 1500] = "स्वचालित बैकअप पूर्ण";
        // Ends with a colon and a space so that a failure reason can be appended; slot 1782
        // follows the same pattern.
        h[1781 - 1500] = "स्वचालित बैकअप विफल: ";                                // auto backup failed
        h[1782 - 1500] = "अंतिम प्रयास विफल: ";                                // last attempt failed
        h[1783 - 1500] = "अंतिम स्वचालित बैकअप: ";                                   // last auto backup:
        h[1784 - 1500] = "अभी तक कोई स्वचालित बैकअप नहीं"; // no auto backup yet
        h[1785 - 1500] = "कोई फ़ोल्डर नहीं चुना — स्वचालित बैकअप बंद है"; // no folder chosen
        h[1786 - 1500] = "स्वचालित बैकअप फ़ोल्डर चुनें";          // choose auto-backup folder
        h[1787 - 1500] = "स्वचालित बैकअप";                         // automatic backup
        h[1788 - 1500] = "ब्रांड";                                      // "brand"
        h[1789 - 1500] = "मौजूदा ब्रांड चुनें";                      // choose an existing brand
        h[1790 - 1500] = "डिफ़ॉल्ट पता";                                  // default address
        h[1791 - 1500] = "ऋण प्रविष्टि जोड़ें";                            // "add a loan entry"
        // A short label ending in a colon and a space, ready for an amount to be joined after it.
        h[1792 - 1500] = "शेष: ";                               // balance:
        h[1793 - 1500] = "अभी कोई ऋण प्रविष्टि नहीं";                          // no loan entries yet
        h[1794 - 1500] = "ऋण खातों का जर्नल दृश्य";                       // journal view of loan accounts
        h[1795 - 1500] = "ऋण";                                     // debt
        // Ends with a colon and a space for a total amount, the same pattern as slot 1792.
        h[1796 - 1500] = "कुल ऋण शेष: ";
        h[1797 - 1500] = "PO बनाएँ";                                 // create PO
        h[1798 - 1500] = "अभी कोई अतिरिक्त पता नहीं";                       // no extra address yet
        // The last key, 1799, lands in slot 1799 - 1500 = 299, the final index allowed by the size
        // set at the top of the method.
        h[1799 - 1500] = "मूल्य तय करें";                            // set the price
        // Every slot from 0 to 299 has been assigned by this point, so the caller receives a fully
        // filled array.
        return h;
    }
}
