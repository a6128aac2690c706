/*
 * Defines 16-bit property codes as public static final short constants, each named for one
 * attribute of a stored object, from storage and parent links through media, contact, message and
 * calendar fields. Every value is 0x8000 or above, so each literal is cast to short and stored as
 * a negative number; (short) 0xDC01 is 56321 unsigned, kept as 56321 - 65536 = -9215. The
 * constants carry no behaviour: a property code read from a little-endian buffer with
 * ByteBuffer.getShort comes back as the same signed value, so it compares with == or works as a
 * switch case label. Because they are compile-time constants, they are inlined into callers, and
 * those callers must be recompiled when a value changes here.
 */
package com.mellaro.shared.dslr.core;

public class OPC {

    /**
     * The 0xDC0x block runs without a gap from 0xDC01 to 0xDC0E. StorageID, ObjectFormat and
     * ParentObject name attributes that PTPObjectInfo also holds, but PTPObjectInfo.load reads
     * those from fixed offsets and never consults these codes.
     */
    public static final short PTP_OPC_StorageID = (short) 0xDC01;
    public static final short PTP_OPC_ObjectFormat = (short) 0xDC02;
    public static final short PTP_OPC_ProtectionStatus = (short) 0xDC03;
    public static final short PTP_OPC_ObjectSize = (short) 0xDC04;
    public static final short PTP_OPC_AssociationType = (short) 0xDC05;
    public static final short PTP_OPC_AssociationDesc = (short) 0xDC06;
    public static final short PTP_OPC_ObjectFileName = (short) 0xDC07;
    public static final short PTP_OPC_DateCreated = (short) 0xDC08;
    public static final short PTP_OPC_DateModified = (short) 0xDC09;
    public static final short PTP_OPC_Keywords = (short) 0xDC0A;
    public static final short PTP_OPC_ParentObject = (short) 0xDC0B;
    public static final short PTP_OPC_AllowedFolderContents = (short) 0xDC0C;
    public static final short PTP_OPC_Hidden = (short) 0xDC0D;
    public static final short PTP_OPC_SystemObject = (short) 0xDC0E;

    /**
     * The 0xDC41 to 0xDC51 block is contiguous too; the spelling PersistantUniqueObjectIdentifier
     * is part of the public name, so renaming it changes every reference to it.
     */
    public static final short PTP_OPC_PersistantUniqueObjectIdentifier = (short) 0xDC41;
    public static final short PTP_OPC_SyncID = (short) 0xDC42;
    public static final short PTP_OPC_PropertyBag = (short) 0xDC43;
    public static final short PTP_OPC_Name = (short) 0xDC44;
    public static final short PTP_OPC_CreatedBy = (short) 0xDC45;
    public static final short PTP_OPC_Artist = (short) 0xDC46;
    public static final short PTP_OPC_DateAuthored = (short) 0xDC47;
    public static final short PTP_OPC_Description = (short) 0xDC48;
    public static final short PTP_OPC_URLReference = (short) 0xDC49;
    public static final short PTP_OPC_LanguageLocale = (short) 0xDC4A;
    public static final short PTP_OPC_CopyrightInformation = (short) 0xDC4B;
    public static final short PTP_OPC_Source = (short) 0xDC4C;
    public static final short PTP_OPC_OriginLocation = (short) 0xDC4D;
    public static final short PTP_OPC_DateAdded = (short) 0xDC4E;
    public static final short PTP_OPC_NonConsumable = (short) 0xDC4F;
    public static final short PTP_OPC_CorruptOrUnplayable = (short) 0xDC50;
    public static final short PTP_OPC_ProducerSerialNumber = (short) 0xDC51;

    /**
     * From 0xDC81 the codes run contiguously to 0xDC9E, with the six RepresentativeSample entries
     * first and the general media attributes such as Width, Height, Duration and Rating after
     * them.
     */
    public static final short PTP_OPC_RepresentativeSampleFormat = (short) 0xDC81;
    public static final short PTP_OPC_RepresentativeSampleSize = (short) 0xDC82;
    public static final short PTP_OPC_RepresentativeSampleHeight = (short) 0xDC83;
    public static final short PTP_OPC_RepresentativeSampleWidth = (short) 0xDC84;
    public static final short PTP_OPC_RepresentativeSampleDuration = (short) 0xDC85;
    public static final short PTP_OPC_RepresentativeSampleData = (short) 0xDC86;
    public static final short PTP_OPC_Width = (short) 0xDC87;
    public static final short PTP_OPC_Height = (short) 0xDC88;
    public static final short PTP_OPC_Duration = (short) 0xDC89;
    public static final short PTP_OPC_Rating = (short) 0xDC8A;
    public static final short PTP_OPC_Track = (short) 0xDC8B;
    public static final short PTP_OPC_Genre = (short) 0xDC8C;
    public static final short PTP_OPC_Credits = (short) 0xDC8D;
    public static final short PTP_OPC_Lyrics = (short) 0xDC8E;
    public static final short PTP_OPC_SubscriptionContentID = (short) 0xDC8F;
    public static final short PTP_OPC_ProducedBy = (short) 0xDC90;
    public static final short PTP_OPC_UseCount = (short) 0xDC91;
    public static final short PTP_OPC_SkipCount = (short) 0xDC92;
    public static final short PTP_OPC_LastAccessed = (short) 0xDC93;
    public static final short PTP_OPC_ParentalRating = (short) 0xDC94;
    public static final short PTP_OPC_MetaGenre = (short) 0xDC95;
    public static final short PTP_OPC_Composer = (short) 0xDC96;
    public static final short PTP_OPC_EffectiveRating = (short) 0xDC97;
    public static final short PTP_OPC_Subtitle = (short) 0xDC98;
    public static final short PTP_OPC_OriginalReleaseDate = (short) 0xDC99;
    public static final short PTP_OPC_AlbumName = (short) 0xDC9A;
    public static final short PTP_OPC_AlbumArtist = (short) 0xDC9B;
    public static final short PTP_OPC_Mood = (short) 0xDC9C;
    public static final short PTP_OPC_DRMStatus = (short) 0xDC9D;
    public static final short PTP_OPC_SubDescription = (short) 0xDC9E;
    /**
     * The image-capture entries jump to 0xDCD1, so a code read from the span 0xDC9F to 0xDCD0
     * matches none of the constants in this class.
     */
    public static final short PTP_OPC_IsCropped = (short) 0xDCD1;
    public static final short PTP_OPC_IsColorCorrected = (short) 0xDCD2;
    public static final short PTP_OPC_ImageBitDepth = (short) 0xDCD3;
    public static final short PTP_OPC_Fnumber = (short) 0xDCD4;
    public static final short PTP_OPC_ExposureTime = (short) 0xDCD5;
    public static final short PTP_OPC_ExposureIndex = (short) 0xDCD6;

    /**
     * These four entries at 0xDCE0 to 0xDCE3 come just before the 0xDDxx range, which GivenName
     * opens at 0xDD00.
     */
    public static final short PTP_OPC_DisplayName = (short) 0xDCE0;
    public static final short PTP_OPC_BodyText = (short) 0xDCE1;
    public static final short PTP_OPC_Subject = (short) 0xDCE2;
    public static final short PTP_OPC_Priority = (short) 0xDCE3;
    /**
     * Contact entries run one per value from 0xDD00 to 0xDD37 with no value skipped, covering
     * names, email, phone, fax, web, messenger and postal fields.
     */
    public static final short PTP_OPC_GivenName = (short) 0xDD00;
    public static final short PTP_OPC_MiddleNames = (short) 0xDD01;
    public static final short PTP_OPC_FamilyName = (short) 0xDD02;
    public static final short PTP_OPC_Prefix = (short) 0xDD03;
    public static final short PTP_OPC_Suffix = (short) 0xDD04;
    public static final short PTP_OPC_PhoneticGivenName = (short) 0xDD05;
    public static final short PTP_OPC_PhoneticFamilyName = (short) 0xDD06;
    public static final short PTP_OPC_EmailPrimary = (short) 0xDD07;
    public static final short PTP_OPC_EmailPersonal1 = (short) 0xDD08;
    public static final short PTP_OPC_EmailPersonal2 = (short) 0xDD09;
    public static final short PTP_OPC_EmailBusiness1 = (short) 0xDD0A;
    public static final short PTP_OPC_EmailBusiness2 = (short) 0xDD0B;
    public static final short PTP_OPC_EmailOthers = (short) 0xDD0C;
    public static final short PTP_OPC_PhoneNumberPrimary = (short) 0xDD0D;
    public static final short PTP_OPC_PhoneNumberPersonal = (short) 0xDD0E;
    public static final short PTP_OPC_PhoneNumberPersonal2 = (short) 0xDD0F;
    public static final short PTP_OPC_PhoneNumberBusiness = (short) 0xDD10;
    public static final short PTP_OPC_PhoneNumberBusiness2 = (short) 0xDD11;
    public static final short PTP_OPC_PhoneNumberMobile = (short) 0xDD12;
    public static final short PTP_OPC_PhoneNumberMobile2 = (short) 0xDD13;
    public static final short PTP_OPC_FaxNumberPrimary = (short) 0xDD14;
    public static final short PTP_OPC_FaxNumberPersonal = (short) 0xDD15;
    public static final short PTP_OPC_FaxNumberBusiness = (short) 0xDD16;
    public static final short PTP_OPC_PagerNumber = (short) 0xDD17;
    public static final short PTP_OPC_PhoneNumberOthers = (short) 0xDD18;
    public static final short PTP_OPC_PrimaryWebAddress = (short) 0xDD19;
    public static final short PTP_OPC_PersonalWebAddress = (short) 0xDD1A;
    public static final short PTP_OPC_BusinessWebAddress = (short) 0xDD1B;
    public static final short PTP_OPC_InstantMessengerAddress = (short) 0xDD1C;
    public static final short PTP_OPC_InstantMessengerAddress2 = (short) 0xDD1D;
    public static final short PTP_OPC_InstantMessengerAddress3 = (short) 0xDD1E;
    public static final short PTP_OPC_PostalAddressPersonalFull = (short) 0xDD1F;
    public static final short PTP_OPC_PostalAddressPersonalFullLine1 = (short) 0xDD20;
    public static final short PTP_OPC_PostalAddressPersonalFullLine2 = (short) 0xDD21;
    public static final short PTP_OPC_PostalAddressPersonalFullCity = (short) 0xDD22;
    public static final short PTP_OPC_PostalAddressPersonalFullRegion = (short) 0xDD23;
    public static final short PTP_OPC_PostalAddressPersonalFullPostalCode = (short) 0xDD24;
    public static final short PTP_OPC_PostalAddressPersonalFullCountry = (short) 0xDD25;
    public static final short PTP_OPC_PostalAddressBusinessFull = (short) 0xDD26;
    public static final short PTP_OPC_PostalAddressBusinessLine1 = (short) 0xDD27;
    public static final short PTP_OPC_PostalAddressBusinessLine2 = (short) 0xDD28;
    public static final short PTP_OPC_PostalAddressBusinessCity = (short) 0xDD29;
    public static final short PTP_OPC_PostalAddressBusinessRegion = (short) 0xDD2A;
    public static final short PTP_OPC_PostalAddressBusinessPostalCode = (short) 0xDD2B;
    public static final short PTP_OPC_PostalAddressBusinessCountry = (short) 0xDD2C;
    public static final short PTP_OPC_PostalAddressOtherFull = (short) 0xDD2D;
    public static final short PTP_OPC_PostalAddressOtherLine1 = (short) 0xDD2E;
    public static final short PTP_OPC_PostalAddressOtherLine2 = (short) 0xDD2F;
    public static final short PTP_OPC_PostalAddressOtherCity = (short) 0xDD30;
    public static final short PTP_OPC_PostalAddressOtherRegion = (short) 0xDD31;
    public static final short PTP_OPC_PostalAddressOtherPostalCode = (short) 0xDD32;
    public static final short PTP_OPC_PostalAddressOtherCountry = (short) 0xDD33;
    public static final short PTP_OPC_OrganizationName = (short) 0xDD34;
    public static final short PTP_OPC_PhoneticOrganizationName = (short) 0xDD35;
    public static final short PTP_OPC_Role = (short) 0xDD36;
    public static final short PTP_OPC_Birthdate = (short) 0xDD37;
    /**
     * Message fields take 0xDD40 to 0xDD45, and activity fields start at 0xDD50; 0xDD53 has no
     * constant, so ActivityRequiredAttendees at 0xDD54 directly follows ActivityLocation.
     */
    public static final short PTP_OPC_MessageTo = (short) 0xDD40;
    public static final short PTP_OPC_MessageCC = (short) 0xDD41;
    public static final short PTP_OPC_MessageBCC = (short) 0xDD42;
    public static final short PTP_OPC_MessageRead = (short) 0xDD43;
    public static final short PTP_OPC_MessageReceivedTime = (short) 0xDD44;
    public static final short PTP_OPC_MessageSender = (short) 0xDD45;
    public static final short PTP_OPC_ActivityBeginTime = (short) 0xDD50;
    public static final short PTP_OPC_ActivityEndTime = (short) 0xDD51;
    public static final short PTP_OPC_ActivityLocation = (short) 0xDD52;
    public static final short PTP_OPC_ActivityRequiredAttendees = (short) 0xDD54;
    public static final short PTP_OPC_ActivityOptionalAttendees = (short) 0xDD55;
    public static final short PTP_OPC_ActivityResources = (short) 0xDD56;
    public static final short PTP_OPC_ActivityAccepted = (short) 0xDD57;
    /**
     * Owner, Editor and Webmaster start at 0xDD5D, and the URL and bookmark entries continue the
     * count without a gap to 0xDD64.
     */
    public static final short PTP_OPC_Owner = (short) 0xDD5D;
    public static final short PTP_OPC_Editor = (short) 0xDD5E;
    public static final short PTP_OPC_Webmaster = (short) 0xDD5F;
    public static final short PTP_OPC_URLSource = (short) 0xDD60;
    public static final short PTP_OPC_URLDestination = (short) 0xDD61;
    public static final short PTP_OPC_TimeBookmark = (short) 0xDD62;
    public static final short PTP_OPC_ObjectBookmark = (short) 0xDD63;
    public static final short PTP_OPC_ByteBookmark = (short) 0xDD64;
    /**
     * LastBuildDate, TimetoLive and MediaGUID form a three-value run at 0xDD70 to 0xDD72.
     */
    public static final short PTP_OPC_LastBuildDate = (short) 0xDD70;
    public static final short PTP_OPC_TimetoLive = (short) 0xDD71;
    public static final short PTP_OPC_MediaGUID = (short) 0xDD72;
    /**
     * The audio and video encoding entries span 0xDE91 to 0xDEA1; the numbering skips one value
     * before ScanDepth at 0xDE97 and one before AudioWAVECodec at 0xDE99.
     */
    public static final short PTP_OPC_TotalBitRate = (short) 0xDE91;
    public static final short PTP_OPC_BitRateType = (short) 0xDE92;
    public static final short PTP_OPC_SampleRate = (short) 0xDE93;
    public static final short PTP_OPC_NumberOfChannels = (short) 0xDE94;
    public static final short PTP_OPC_AudioBitDepth = (short) 0xDE95;
    public static final short PTP_OPC_ScanDepth = (short) 0xDE97;
    public static final short PTP_OPC_AudioWAVECodec = (short) 0xDE99;
    public static final short PTP_OPC_AudioBitRate = (short) 0xDE9A;
    public static final short PTP_OPC_VideoFourCCCodec = (short) 0xDE9B;
    public static final short PTP_OPC_VideoBitRate = (short) 0xDE9C;
    public static final short PTP_OPC_FramesPerThousandSeconds = (short) 0xDE9D;
    public static final short PTP_OPC_KeyFrameDistance = (short) 0xDE9E;
    public static final short PTP_OPC_BufferSize = (short) 0xDE9F;
    public static final short PTP_OPC_EncodingQuality = (short) 0xDEA0;
    public static final short PTP_OPC_EncodingProfile = (short) 0xDEA1;
    /**
     * BuyFlag is declared after the 0xDEA1 entry, but its value, 0xD901, is lower than every other
     * code here except WirelessConfigurationFile.
     */
    public static final short PTP_OPC_BuyFlag = (short) 0xD901;

    /**
     * 0xB104 has the same numeric value as OFC.PTP_OFC_CANON_MOV. The two belong to separate code
     * spaces, so a bare 0xB104 only has meaning once the caller knows whether it holds a format
     * code or a property code.
     */
    public static final short PTP_OPC_WirelessConfigurationFile = (short) 0xb104;
}
