/*
 * Holds an immutable record of an id, a controller, a list of verification methods, an optional
 * signature, a list of services and a list of authentication strings, and converts it to and from
 * the protocol buffer wire format. Incoming bytes go through the static parseFrom methods, which
 * all use PARSER; PARSER fills a Builder through its stream mergeFrom and returns buildPartial.
 * Outgoing bytes come from writeTo, whose exact length getSerializedSize computes and caches.
 * Values change only through a Builder, which keeps copy-on-write lists flagged in bitField0_ and
 * can switch any message field to a nested field builder. buildPartial freezes the builder's lists
 * before handing them to a new Document.
 */
package io.norlalin.did;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * After construction only caches change: a string field may switch between its String and
 * ByteString form, and the size, hash and initialization results are stored on first use.
 */
public final class Document extends GeneratedMessageV3 implements DocumentOrBuilder
{

    /**
     * Wire field numbers. writeTo, getSerializedSize and the Builder's tag switch repeat these
     * numbers as literals, and hashCode mixes in these constants, so a change must be made in all
     * of those places.
     */
    public static final int ID_FIELD_NUMBER = 1;
    public static final int CONTROLLER_FIELD_NUMBER = 2;
    public static final int VERIFICATIONMETHODS_FIELD_NUMBER = 3;
    public static final int SIGNATURE_FIELD_NUMBER = 4;
    public static final int SERVICES_FIELD_NUMBER = 5;
    public static final int AUTHENTICATIONS_FIELD_NUMBER = 6;

    /**
     * Shared empty message whose getters all return defaults; newBuilder starts from it, so it
     * must exist before PARSER is used.
     */
    private static final Document DEFAULT_INSTANCE;

    private static final Parser<Document> PARSER;

    private static final long serialVersionUID = 0L;

    /**
     * DEFAULT_INSTANCE is assigned first because parsing calls newBuilder, which calls
     * DEFAULT_INSTANCE.toBuilder().
     */
    static
    {
        DEFAULT_INSTANCE = new Document();
        PARSER           = new AbstractParser<Document>()
        {
            @Override public Document parsePartialFrom(
                    CodedInputStream   input,
                    ExtensionRegistryLite extensionRegistry
            )
            throws
                    InvalidProtocolBufferException
            {
                // Every failure path below attaches buildPartial of this builder to the exception,
                // so a caller can inspect the fields that were read before the error.
                var builder = Document.newBuilder();
                try
                {
                    builder.mergeFrom(input, extensionRegistry);
                }
                catch (InvalidProtocolBufferException e)
                {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                }
                catch (UninitializedMessageException e)
                {
                    // A missing-field error from the builder becomes the same exception type as
                    // malformed input, so callers handle one failure type.
                    throw e.asInvalidProtocolBufferException()
                            .setUnfinishedMessage(builder.buildPartial());
                }
                catch (IOException e)
                {
                    // Stream errors are wrapped as well, so callers of this parser see
                    // InvalidProtocolBufferException for them too.
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };
    }

    /**
     * Null means no signature was set. getSignature then returns Signature's default instance,
     * while hasSignature, writeTo, equals and hashCode treat the field as absent.
     */
    private          Signature                    signature_;
    /**
     * -1 means not yet checked and 1 means initialized; isInitialized fills it on its first call.
     */
    private          byte                         memoizedIsInitialized = -1;
    /**
     * Holds either a String or a UTF-8 ByteString. getId and getIdBytes replace it with the form
     * they produce, and volatile makes that swap visible to other threads; both forms carry the
     * same text, so a race only repeats a conversion.
     */
    private volatile Object                       id_;
    private volatile Object                       controller_;
    /**
     * Lists handed over by Builder.buildPartial and returned as is by the getters, without
     * copying; the Builder copies a list before its next change once it has been handed over.
     */
    private          List<VerificationMethod>     verificationMethods_;
    private          List<Service>                services_;
    /**
     * Each element is stored as a String or a ByteString; getRaw returns the stored form so
     * serialization can skip a conversion.
     */
    private          LazyStringList
                     authentications_;

    /**
     * Called only from Builder.buildPartial, which sets every field right after this call.
     */
    private Document(GeneratedMessageV3.Builder<?> builder)
    {
        super(builder);
    }

    /**
     * Sets the defaults: empty strings, shared immutable empty lists and no signature.
     * DEFAULT_INSTANCE and newInstance both use it.
     */
    private Document()
    {
        id_                  = "";
        controller_          = "";
        verificationMethods_ = Collections.emptyList();
        services_            = Collections.emptyList();
        authentications_     = LazyStringArrayList.EMPTY;
    }

    /**
     * Descriptor used for reflective access; the Builder's getDescriptor and getDescriptorForType
     * return the same object.
     */
    public static Descriptors.Descriptor getDescriptor()
    {
        return PeaqDidProto.internal_static_document_Document_descriptor;
    }

    /**
     * The byte-based parseFrom overloads all delegate to PARSER and throw
     * InvalidProtocolBufferException on malformed input; the overloads that take an
     * ExtensionRegistryLite pass it on to nested messages.
     */
    public static Document parseFrom(ByteBuffer buffer)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(buffer);
    }

    public static Document parseFrom(
            ByteBuffer            buffer,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            InvalidProtocolBufferException
    {
        return PARSER.parseFrom(buffer, extensionRegistry);
    }

    public static Document parseFrom(ByteString data)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data);
    }

    public static Document parseFrom(
            ByteString            data,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Document parseFrom(byte[] data)
            throws InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data);
    }

    public static Document parseFrom(
            byte[]                data,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            InvalidProtocolBufferException
    {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Stream overloads use parseWithIOException, so a failure of the stream itself reaches the
     * caller as a plain IOException instead of a wrapped protocol error.
     */
    public static Document parseFrom(InputStream input)
            throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static Document parseFrom(
            InputStream           input,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix first and then exactly that many bytes as one Document, so
     * several messages can be read from one stream in turn.
     */
    public static Document parseDelimitedFrom(InputStream input)
            throws IOException
    {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static Document parseDelimitedFrom(
            InputStream           input,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            IOException
    {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static Document parseFrom(CodedInputStream input)
            throws IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static Document parseFrom(
            CodedInputStream      input,
            ExtensionRegistryLite extensionRegistry
    )
            throws
            IOException
    {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static Parser<Document> parser()
    {
        return PARSER;
    }

    /**
     * Always yields a fresh empty Builder, because toBuilder special-cases DEFAULT_INSTANCE.
     */
    public static Document.Builder newBuilder()
    {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies the prototype's non-default fields into a new Builder through mergeFrom(Document);
     * when the prototype is DEFAULT_INSTANCE itself nothing is copied.
     */
    public static Document.Builder newBuilder(Document prototype)
    {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public static Document getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Used by the reflection machinery to make a blank instance with the same defaults as
     * DEFAULT_INSTANCE.
     */
    @Override protected Object newInstance(UnusedPrivateParameter unused)
    {
        return new Document();
    }

    /**
     * Fields read from input that this type does not recognize; writeTo emits them again, and
     * equals and hashCode include them.
     */
    @Override public final UnknownFieldSet getUnknownFields()
    {
        return this.unknownFields;
    }

    /**
     * Binds the shared field accessor table to this class and its Builder on first use, which
     * enables reflective get and set by field descriptor.
     */
    @Override protected FieldAccessorTable internalGetFieldAccessorTable()
    {
        return PeaqDidProto.internal_static_document_Document_fieldAccessorTable
                .ensureFieldAccessorsInitialized(Document.class, Document.Builder.class);
    }

    /**
     * Decodes stored UTF-8 bytes into a String once and caches it in id_. Example: after parsing,
     * id_ holds a ByteString; the first getId decodes it, and the second returns the cached String
     * directly.
     */
    @Override public String getId()
    {
        Object ref = this.id_;
        if (ref instanceof String) { return (String) ref; }
        else
        {
            String s        = ((ByteString) ref).toStringUtf8();
            this.id_ = s;
            return s;
        }
    }

    /**
     * Mirror of getId: encodes a stored String once and caches the ByteString, so later
     * serialization or byte access does not encode it again.
     */
    @Override public ByteString getIdBytes()
    {
        Object ref = this.id_;
        if (ref instanceof String)
        {
            var b = ByteString
                    .copyFromUtf8((String) ref);
            this.id_ = b;
            return b;
        }
        else { return (ByteString) ref; }
    }

    /**
     * Same caching scheme as getId, applied to controller_.
     */
    @Override public String getController()
    {
        Object ref = this.controller_;
        if (ref instanceof String) { return (String) ref; }
        else
        {
            String s             = ((ByteString) ref).toStringUtf8();
            this.controller_ = s;
            return s;
        }
    }

    @Override public ByteString getControllerBytes()
    {
        Object ref = this.controller_;
        if (ref instanceof String)
        {
            var b = ByteString
                    .copyFromUtf8((String) ref);
            this.controller_ = b;
            return b;
        }
        else { return (ByteString) ref; }
    }

    @Override public List<VerificationMethod> getVerificationMethodsList()
    {
        return this.verificationMethods_;
    }

    /**
     * Same list typed as the read-only interface; a built VerificationMethod serves as its own
     * OrBuilder.
     */
    @Override public List<? extends VerificationMethodOrBuilder> getVerificationMethodsOrBuilderList()
    {
        return this.verificationMethods_;
    }

    @Override public int getVerificationMethodsCount()
    {
        return this.verificationMethods_.size();
    }

    /**
     * An index outside 0 to count minus 1 throws IndexOutOfBoundsException from the list.
     */
    @Override public VerificationMethod getVerificationMethods(int index)
    {
        return this.verificationMethods_.get(index);
    }

    @Override public VerificationMethodOrBuilder getVerificationMethodsOrBuilder(int index)
    {
        return this.verificationMethods_.get(index);
    }

    /**
     * Presence comes from the null check, not from comparing with a default value, so a set but
     * empty Signature still counts as present.
     */
    @Override public boolean hasSignature()
    {
        return this.signature_ != null;
    }

    /**
     * Never returns null: an absent signature reads as Signature's default instance, so use
     * hasSignature to tell absent from empty.
     */
    @Override public Signature getSignature()
    {
        return this.signature_ == null ? Signature.getDefaultInstance() : this.signature_;
    }

    @Override public SignatureOrBuilder getSignatureOrBuilder()
    {
        return getSignature();
    }

    @Override public List<Service> getServicesList()
    {
        return this.services_;
    }

    @Override public List<? extends ServiceOrBuilder> getServicesOrBuilderList()
    {
        return this.services_;
    }

    @Override public int getServicesCount()
    {
        return this.services_.size();
    }

    @Override public Service getServices(int index)
    {
        return this.services_.get(index);
    }

    @Override public ServiceOrBuilder getServicesOrBuilder(int index)
    {
        return this.services_.get(index);
    }

    /**
     * Returned without a wrapper; buildPartial has already replaced any builder-owned list with
     * its unmodifiable view.
     */
    @Override public ProtocolStringList getAuthenticationsList()
    {
        return this.authentications_;
    }

    @Override public int getAuthenticationsCount()
    {
        return this.authentications_.size();
    }

    @Override public String getAuthentications(int index)
    {
        return this.authentications_.get(index);
    }

    /**
     * Returns the element as UTF-8 bytes; the list converts a String element when asked.
     */
    @Override public ByteString getAuthenticationsBytes(int index)
    {
        return this.authentications_.getByteString(index);
    }

    /**
     * No field has checks, so the first call records 1 and returns true; -1 only means the result
     * has not been cached yet.
     */
    @Override public final boolean isInitialized()
    {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) { return true; }
        else if (isInitialized == 0) { return false; }
        else
        {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Writes fields in ascending field-number order. Empty strings are skipped, the signature is
     * written only when present, each list element becomes its own tagged entry, and preserved
     * unknown fields come last. getSerializedSize must count exactly these bytes.
     */
    @Override public void writeTo(CodedOutputStream output)
            throws IOException
    {
        if (!GeneratedMessageV3.isStringEmpty(this.id_))
        {
            GeneratedMessageV3.writeString(output, 1, this.id_);
        }
        if (!GeneratedMessageV3.isStringEmpty(this.controller_))
        {
            GeneratedMessageV3.writeString(output, 2, this.controller_);
        }
        for (int i = 0; i < this.verificationMethods_.size(); i++)
        {
            output.writeMessage(3, this.verificationMethods_.get(i));
        }
        if (this.signature_ != null)
        {
            output.writeMessage(4, getSignature());
        }
        for (int i = 0; i < this.services_.size(); i++)
        {
            output.writeMessage(5, this.services_.get(i));
        }
        for (int i = 0; i < this.authentications_.size(); i++)
        {
            // getRaw passes the stored String or ByteString, so writeString can skip a conversion.
            GeneratedMessageV3.writeString(output, 6, this.authentications_
                                                           .getRaw(i)
            );
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * Caches the byte count in memoizedSize, where -1 means not computed; a built message does not
     * change, so the cache stays valid. Each branch mirrors one branch of writeTo.
     */
    @Override public int getSerializedSize()
    {
        int size = this.memoizedSize;
        if (size != -1) { return size; }
        else
        {
            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(this.id_))
            {
                // computeStringSize counts tag, length prefix and bytes: an id of "abc" adds 1 + 1
                // + 3 = 5.
                size += GeneratedMessageV3.computeStringSize(1, this.id_);
            }
            if (!GeneratedMessageV3.isStringEmpty(this.controller_))
            {
                size += GeneratedMessageV3.computeStringSize(2, this.controller_);
            }
            for (int i = 0; i < this.verificationMethods_.size(); i++)
            {
                size += CodedOutputStream
                        .computeMessageSize(3, this.verificationMethods_
                                                    .get(i));
            }
            if (this.signature_ != null)
            {
                size += CodedOutputStream
                        .computeMessageSize(4, getSignature());
            }
            for (int i = 0; i < this.services_.size(); i++)
            {
                size += CodedOutputStream
                        .computeMessageSize(5, this.services_
                                                .get(i));
            }
            {
                // All authentication entries share the tag value 50, which fits in one byte, so
                // the total is the sum of the length-prefixed payloads plus one byte per element.
                // Example: "a" and "bc" give (1+1) + (1+2) = 5 data bytes plus 2 tag bytes, 7 in
                // all.
                int dataSize = 0;
                for (int i = 0; i < this.authentications_.size(); i++)
                {
                    dataSize += GeneratedMessageV3
                            .computeStringSizeNoTag(this.authentications_
                                                            .getRaw(i));
                }
                size += dataSize;
                size += 1 * this
                        .getAuthenticationsList().size();
            }
            // Unknown fields kept from parsing are counted because writeTo writes them out again.
            size += getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    /**
     * Compares values through the getters, so the String and ByteString forms of the same text
     * compare equal; objects of other types fall to the inherited comparison.
     */
    @Override public boolean equals(final Object obj)
    {
        if (obj == this) { return true; }
        if (!(obj instanceof Document))
        {
            return super.equals(obj);
        }
        Document other = (Document) obj;

        if (!getId().equals(other.getId())) { return false; }
        if (!getController().equals(other.getController()))
        {
            return false;
        }
        if (!getVerificationMethodsList()
                .equals(other
                                .getVerificationMethodsList())) { return false; }
        // Presence must match before contents are compared: a document with an empty signature is
        // not equal to one with none, even though getSignature returns equal defaults for both.
        if (hasSignature() != other.hasSignature()) { return false; }
        if (hasSignature())
        {
            if (!getSignature()
                    .equals(other.getSignature())) { return false; }
        }
        if (!getServicesList().equals(other.getServicesList()))
        {
            return false;
        }
        if (!getAuthenticationsList()
                .equals(other
                                .getAuthenticationsList())) { return false; }
        // Unknown fields take part, so two documents that differ only in unrecognized input are
        // not equal.
        if (!getUnknownFields()
                .equals(other
                                .getUnknownFields())) { return false; }
        return true;
    }

    /**
     * Computed once and cached in memoizedHashCode, where 0 means not yet computed, so a hash that
     * really is 0 is recomputed on each call. Lists are mixed in only when non-empty and the
     * signature only when present, which matches equals, where empty lists compare equal and an
     * absent signature matches only an absent one.
     */
    @Override public int hashCode()
    {
        if (this.memoizedHashCode != 0) { return this.memoizedHashCode; }
        int hash = 779;
        hash = (37 * hash) + Document.getDescriptor().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        hash = (53 * hash) + getId().hashCode();
        hash = (37 * hash) + CONTROLLER_FIELD_NUMBER;
        hash = (53 * hash) + getController().hashCode();
        if (getVerificationMethodsCount() > 0)
        {
            hash = (37 * hash) + VERIFICATIONMETHODS_FIELD_NUMBER;
            hash = (53 * hash) + getVerificationMethodsList().hashCode();
        }
        if (hasSignature())
        {
            hash = (37 * hash) + SIGNATURE_FIELD_NUMBER;
            hash = (53 * hash) + getSignature().hashCode();
        }
        if (getServicesCount() > 0)
        {
            hash = (37 * hash) + SERVICES_FIELD_NUMBER;
            hash = (53 * hash) + getServicesList().hashCode();
        }
        if (getAuthenticationsCount() > 0)
        {
            hash = (37 * hash) + AUTHENTICATIONS_FIELD_NUMBER;
            hash = (53 * hash) + getAuthenticationsList().hashCode();
        }
        hash = (29 * hash) + getUnknownFields().hashCode();
        this.memoizedHashCode = hash;
        return hash;
    }

    @Override public Document.Builder newBuilderForType()
    {
        return newBuilder();
    }

    /**
     * DEFAULT_INSTANCE has nothing to copy, so it skips the merge; any other instance is copied
     * into a fresh Builder through mergeFrom.
     */
    @Override public Document.Builder toBuilder()
    {
        return this == DEFAULT_INSTANCE
               ? new Document.Builder()
               : new Document.Builder()
                       .mergeFrom(this);
    }

    /**
     * Builder attached to a parent builder, used when this document is edited as a nested field;
     * changes reach the parent through onChanged.
     */
    @Override protected Document.Builder newBuilderForType(BuilderParent parent)
    {
        return new Document.Builder(parent);
    }

    @Override public Document getDefaultInstanceForType()
    {
        return DEFAULT_INSTANCE;
    }

    @Override public Parser<Document> getParserForType()
    {
        return PARSER;
    }

    /**
     * Mutable counterpart of Document. Each list field is held either as a plain list or, once a
     * nested builder is requested, as a RepeatedFieldBuilderV3, and only one of each pair is
     * non-null at a time; the signature likewise lives in signature_ or signatureBuilder_.
     * buildPartial copies the current state into a new Document and may be called more than once.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Document.Builder>
            implements DocumentOrBuilder
    {

        /**
         * Ownership flags for the plain lists: 0x1 for verificationMethods_, 0x2 for services_ and
         * 0x4 for authentications_. A set bit means the list is a private ArrayList this builder
         * may change; a clear bit means it may be shared or immutable and must be copied before
         * its first change.
         */
        private          int                                                                           bitField0_;
        /**
         * Like Document.id_, holds a String or a ByteString, whichever form was last set or
         * converted.
         */
        private          Object                                                                        id_                   = "";
        private          Object                                                                        controller_           = "";
        /**
         * Starts as the shared immutable empty list with its bit clear, so the first add copies it
         * into an ArrayList.
         */
        private          List<VerificationMethod>                                                      verificationMethods_  = Collections
                .emptyList();
        /**
         * Null until a nested builder is requested; from then on verificationMethods_ is null and
         * all reads and writes go through this field builder.
         */
        private          RepeatedFieldBuilderV3<VerificationMethod, VerificationMethod.Builder, VerificationMethodOrBuilder>
                                                                                                       verificationMethodsBuilder_;
        private          Signature                                                                     signature_;
        private          SingleFieldBuilderV3<Signature, Signature.Builder, SignatureOrBuilder>
                                                                                                       signatureBuilder_;
        private          List<Service>                                                                 services_             = Collections
                .emptyList();
        private          RepeatedFieldBuilderV3<Service, Service.Builder, ServiceOrBuilder>
                                                                                                       servicesBuilder_;
        private          LazyStringList
                                                                                                       authentications_      = LazyStringArrayList.EMPTY;

        public static Descriptors.Descriptor getDescriptor()
        {
            return PeaqDidProto.internal_static_document_Document_descriptor;
        }

        @Override protected FieldAccessorTable internalGetFieldAccessorTable()
        {
            return PeaqDidProto.internal_static_document_Document_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(Document.class, Document.Builder.class);
        }

        private Builder()
        {
        }

        private Builder(BuilderParent parent)
        {
            super(parent);
        }

        /**
         * Resets every field to its default. Existing list field builders are emptied and kept, so
         * those fields stay in builder mode, while the signature builder is dropped and that field
         * returns to plain mode. All ownership bits are cleared because the reset lists are shared
         * immutable values.
         */
        @Override public Document.Builder clear()
        {
            super.clear();
            this.id_        = "";
            this.controller_ = "";
            if (this.verificationMethodsBuilder_ == null)
            {
                this.verificationMethods_ = Collections
                        .emptyList();
            }
            else
            {
                // The list is nulled because the field builder holds the data while it exists.
                this.verificationMethods_ = null;
                this.verificationMethodsBuilder_.clear();
            }
            this.bitField0_ = (bitField0_ & ~0x00000001);
            if (this.signatureBuilder_ == null) { this.signature_ = null; }
            else
            {
                this.signature_        = null;
                this.signatureBuilder_ = null;
            }
            if (this.servicesBuilder_ == null)
            {
                this.services_ = Collections.emptyList();
            }
            else
            {
                this.services_ = null;
                this.servicesBuilder_.clear();
            }
            this.bitField0_        = (bitField0_ & ~0x00000002);
            this.authentications_  = LazyStringArrayList.EMPTY;
            this.bitField0_        = (bitField0_ & ~0x00000004);
            return this;
        }

        @Override public Descriptors.Descriptor getDescriptorForType()
        {
            return PeaqDidProto.internal_static_document_Document_descriptor;
        }

        @Override public Document getDefaultInstanceForType()
        {
            return Document.getDefaultInstance();
        }

        /**
         * Adds the initialization check to buildPartial; a freshly built Document always passes
         * it, so this does not throw here.
         */
        @Override public Document build()
        {
            Document result = buildPartial();
            if (!result.isInitialized())
            {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Passes the current values to a new Document without deep copying. An owned list is
         * wrapped unmodifiable and its bit cleared first, so a later change to this builder copies
         * the list instead of altering the built document. Two calls with no change in between
         * give documents that share the same lists.
         */
        @Override public Document buildPartial()
        {
            Document result = new Document(this);
            result.id_         = this.id_;
            result.controller_ = this.controller_;
            if (this.verificationMethodsBuilder_ == null)
            {
                if ((this.bitField0_ & 0x00000001) != 0)
                {
                    // The wrapper stops holders of the Document from changing the list, and
                    // clearing the bit forces a copy before this builder's next change.
                    this.verificationMethods_ = Collections
                            .unmodifiableList(this.verificationMethods_);
                    this.bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.verificationMethods_ = this.verificationMethods_;
            }
            else
            {
                result.verificationMethods_ = this.verificationMethodsBuilder_
                        .build();
            }
            // A signature builder is built at this point, so edits made through
            // getSignatureBuilder are captured in the result.
            if (this.signatureBuilder_ == null) { result.signature_ = this.signature_; }
            else { result.signature_ = this.signatureBuilder_.build(); }
            if (this.servicesBuilder_ == null)
            {
                if ((this.bitField0_ & 0x00000002) != 0)
                {
                    this.services_ = Collections.unmodifiableList(this.services_);
                    this.bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.services_ = this.services_;
            }
            else { result.services_ = this.servicesBuilder_.build(); }
            if ((this.bitField0_ & 0x00000004) != 0)
            {
                this.authentications_ = this.authentications_
                        .getUnmodifiableView();
                this.bitField0_ = (bitField0_ & ~0x00000004);
            }
            result.authentications_ = this.authentications_;
            onBuilt();
            return result;
        }

        @Override public Document.Builder clone()
        {
            return super.clone();
        }

        /**
         * These reflective overrides delegate to the superclass and exist only to return this
         * Builder type.
         */
        @Override public Document.Builder setField(Descriptors.FieldDescriptor field, Object value)
        {
            return super.setField(field, value);
        }

        @Override public Document.Builder clearField(Descriptors.FieldDescriptor field)
        {
            return super.clearField(field);
        }

        @Override public Document.Builder clearOneof(Descriptors.OneofDescriptor oneof)
        {
            return super.clearOneof(oneof);
        }

        @Override public Document.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value)
        {
            return super.setRepeatedField(field, index, value);
        }

        @Override public Document.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value)
        {
            return super.addRepeatedField(field, value);
        }

        /**
         * Documents take the typed path below; any other message is merged reflectively by field
         * descriptor in the superclass.
         */
        @Override public Document.Builder mergeFrom(Message other)
        {
            if (other instanceof Document) { return mergeFrom((Document) other); }
            else
            {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * A non-empty string from other replaces the current one, lists are appended, the
         * signature is merged field by field and unknown fields are combined. Example: this has id
         * "a" and one service, other has id "" and two services; the result keeps id "a" and has
         * three services.
         */
        public Document.Builder mergeFrom(Document other)
        {
            // Identity check only; another document with all default values still runs the steps
            // below, which leave the values unchanged.
            if (other == Document.getDefaultInstance())
            {
                return this;
            }
            if (!other.getId().isEmpty())
            {
                // Copies the raw field, so whichever String or ByteString form other holds is
                // reused without conversion.
                this.id_ = other.id_;
                onChanged();
            }
            if (!other.getController().isEmpty())
            {
                this.controller_ = other.controller_;
                onChanged();
            }
            if (this.verificationMethodsBuilder_ == null)
            {
                if (!other.verificationMethods_.isEmpty())
                {
                    // When this list is empty, other's list is adopted by reference with the
                    // ownership bit cleared, so no copy is made until this builder changes it.
                    if (this.verificationMethods_.isEmpty())
                    {
                        this.verificationMethods_ = other.verificationMethods_;
                        this.bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    else
                    {
                        ensureVerificationMethodsIsMutable();
                        this.verificationMethods_.addAll(other.verificationMethods_);
                    }
                    onChanged();
                }
            }
            else
            {
                if (!other.verificationMethods_.isEmpty())
                {
                    // An empty field builder is discarded and the field goes back to plain mode
                    // holding other's list, unless alwaysUseFieldBuilders is set, in which case a
                    // new field builder is made around that list.
                    if (this.verificationMethodsBuilder_
                            .isEmpty())
                    {
                        this.verificationMethodsBuilder_.dispose();
                        this.verificationMethodsBuilder_ = null;
                        this.verificationMethods_        = other.verificationMethods_;
                        this.bitField0_ = (bitField0_ & ~0x00000001);
                        this.verificationMethodsBuilder_
                                = Document.alwaysUseFieldBuilders
                          ? getVerificationMethodsFieldBuilder()
                          : null;
                    }
                    else
                    {
                        this.verificationMethodsBuilder_.addAllMessages(
                                other.verificationMethods_);
                    }
                }
            }
            if (other.hasSignature())
            {
                mergeSignature(other.getSignature());
            }
            if (this.servicesBuilder_ == null)
            {
                if (!other.services_.isEmpty())
                {
                    if (this.services_.isEmpty())
                    {
                        this.services_ = other.services_;
                        this.bitField0_ = (bitField0_ & ~0x00000002);
                    }
                    else
                    {
                        ensureServicesIsMutable();
                        this.services_.addAll(
                                other.services_);
                    }
                    onChanged();
                }
            }
            else
            {
                if (!other.services_.isEmpty())
                {
                    if (this.servicesBuilder_.isEmpty())
                    {
                        this.servicesBuilder_.dispose();
                        this.servicesBuilder_ = null;
                        this.services_        = other.services_;
                        this.bitField0_ = (bitField0_ & ~0x00000002);
                        this.servicesBuilder_
                                = Document.alwaysUseFieldBuilders
                          ? getServicesFieldBuilder()
                          : null;
                    }
                    else
                    {
                        this.servicesBuilder_.addAllMessages(
                                other.services_);
                    }
                }
            }
            // Same adopt-or-append rule as the message lists, with ownership bit 0x4.
            if (!other.authentications_.isEmpty())
            {
                if (this.authentications_.isEmpty())
                {
                    this.authentications_ = other.authentications_;
                    this.bitField0_ = (bitField0_ & ~0x00000004);
                }
                else
                {
                    ensureAuthenticationsIsMutable();
                    this.authentications_.addAll(
                            other.authentications_);
                }
                onChanged();
            }
            // Unknown fields from other are added, and onChanged runs even when no other field
            // changed.
            mergeUnknownFields(other.getUnknownFields());
            onChanged();
            return this;
        }

        /**
         * Document has no checks, so this builder is always ready to build.
         */
        @Override public final boolean isInitialized()
        {
            return true;
        }

        /**
         * Reads tag after tag until the end of input or an end-group tag. A tag is the field
         * number shifted left three bits plus the wire type, here 2 for length-delimited data, so
         * field 1 is 10, field 2 is 18 and field 6 is 50. A repeated string field keeps its last
         * value, list entries are appended, and several signature entries merge into one.
         */
        @Override public Document.Builder mergeFrom(
                CodedInputStream      input,
                ExtensionRegistryLite extensionRegistry
        )
                throws
                IOException
        {
            // The registry is passed down to nested messages, so null is rejected before reading
            // starts.
            if (extensionRegistry == null)
            {
                throw new NullPointerException();
            }
            try
            {
                boolean done = false;
                while (!done)
                {
                    var tag = input.readTag();
                    switch (tag)
                    {
                        // readTag returns 0 at the end of the input.
                        case 0:
                        {
                            done = true;
                            break;
                        }
                        case 10:
                        {
                            // Bytes that are not valid UTF-8 raise an
                            // InvalidProtocolBufferException here instead of being stored.
                            this.id_ = input.readStringRequireUtf8();
                            break;
                        }
                        case 18:
                        {
                            this.controller_ = input.readStringRequireUtf8();
                            break;
                        }
                        case 26:
                        {
                            // Each occurrence is parsed as a complete VerificationMethod and
                            // appended to the plain list or to the field builder, whichever is
                            // active.
                            var m = input.readMessage(
                                    VerificationMethod.parser(),
                                    extensionRegistry
                            );
                            if (this.verificationMethodsBuilder_ == null)
                            {
                                ensureVerificationMethodsIsMutable();
                                this.verificationMethods_.add(m);
                            }
                            else
                            {
                                this.verificationMethodsBuilder_.addMessage(m);
                            }
                            break;
                        }
                        case 34:
                        {
                            // Parses into the signature builder, so a second occurrence merges
                            // into the first. This switches the field to builder mode, and
                            // hasSignature becomes true even for an empty payload.
                            input.readMessage(
                                    getSignatureFieldBuilder()
                                            .getBuilder(),
                                    extensionRegistry
                            );
                            break;
                        }
                        case 42:
                        {
                            var m = input.readMessage(
                                    Service.parser(),
                                    extensionRegistry
                            );
                            if (this.servicesBuilder_ == null)
                            {
                                ensureServicesIsMutable();
                                this.services_.add(m);
                            }
                            else
                            {
                                this.servicesBuilder_.addMessage(m);
                            }
                            break;
                        }
                        case 50:
                        {
                            var s = input.readStringRequireUtf8();
                            ensureAuthenticationsIsMutable();
                            this.authentications_.add(s);
                            break;
                        }
                        default:
                        {
                            // Unrecognized fields are kept in the unknown field set so they can be
                            // written out again; a false return signals an end-group tag, which
                            // ends this message.
                            if (!super.parseUnknownField(input, extensionRegistry, tag))
                            {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e)
            {
                // If the protocol exception wraps an underlying IOException, that one is rethrown;
                // otherwise the protocol exception itself.
                throw e.unwrapIOException();
            }
            finally
            {
                // Runs even on failure, so a parent builder learns of the fields read before the
                // error.
                onChanged();
            }
            return this;
        }

        /**
         * Same String and ByteString caching as Document.getId, on the builder's own field.
         */
        @Override public String getId()
        {
            Object ref = this.id_;
            if (!(ref instanceof String))
            {
                var bs = (ByteString) ref;
                String s        = bs.toStringUtf8();
                this.id_ = s;
                return s;
            }
            else { return (String) ref; }
        }

        @Override public ByteString getIdBytes()
        {
            Object ref = this.id_;
            if (ref instanceof String)
            {
                var b =
                        ByteString.copyFromUtf8((String) ref);
                this.id_ = b;
                return b;
            }
            else { return (ByteString) ref; }
        }

        /**
         * Null is rejected; an empty string is allowed and leaves the id out of the wire output.
         */
        public Document.Builder setId(String value)
        {
            if (value == null) { throw new NullPointerException(); }
            this.id_ = value;
            onChanged();
            return this;
        }

        public Document.Builder clearId()
        {
            // Resets to the default instance's value, the empty string.
            this.id_ = Document.getDefaultInstance().getId();
            onChanged();
            return this;
        }

        public Document.Builder setIdBytes(ByteString value)
        {
            if (value == null) { throw new NullPointerException(); }
            // Byte strings that are not valid UTF-8 are rejected before they are stored.
            checkByteStringIsUtf8(value);
            this.id_ = value;
            onChanged();
            return this;
        }

        /**
         * Same caching as getId, applied to controller_.
         */
        @Override public String getController()
        {
            Object ref = this.controller_;
            if (!(ref instanceof String))
            {
                var bs = (ByteString) ref;
                String s             = bs.toStringUtf8();
                this.controller_ = s;
                return s;
            }
            else { return (String) ref; }
        }

        @Override public ByteString getControllerBytes()
        {
            Object ref = this.controller_;
            if (ref instanceof String)
            {
                var b =
                        ByteString
                                .copyFromUtf8((String) ref);
                this.controller_ = b;
                return b;
            }
            else { return (ByteString) ref; }
        }

        /**
         * Null is rejected; an empty string leaves the controller out of the wire output.
         */
        public Document.Builder setController(String value)
        {
            if (value == null) { throw new NullPointerException(); }
            this.controller_ = value;
            onChanged();
            return this;
        }

        public Document.Builder clearController()
        {
            this.controller_ = Document.getDefaultInstance().getController();
            onChanged();
            return this;
        }

        public Document.Builder setControllerBytes(ByteString value)
        {
            if (value == null) { throw new NullPointerException(); }
            checkByteStringIsUtf8(value);
            this.controller_ = value;
            onChanged();
            return this;
        }

        /**
         * Copy-on-write step: with bit 0x1 clear the list may be the shared empty list or one
         * adopted from a built Document, so it is copied into a new ArrayList and the bit is set.
         * Later calls do nothing until buildPartial, clearVerificationMethods or an adopting merge
         * clears the bit again.
         */
        private void ensureVerificationMethodsIsMutable()
        {
            if ((this.bitField0_ & 0x00000001) == 0)
            {
                this.verificationMethods_ = new ArrayList<>(
                        this.verificationMethods_);
                this.bitField0_ |= 0x00000001;
            }
        }

        /**
         * Plain mode returns a read-only view of the current list; builder mode returns the field
         * builder's list of messages.
         */
        @Override public List<VerificationMethod> getVerificationMethodsList()
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                return Collections.unmodifiableList(this.verificationMethods_);
            }
            else { return this.verificationMethodsBuilder_.getMessageList(); }
        }

        @Override public int getVerificationMethodsCount()
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                return this.verificationMethods_.size();
            }
            else { return this.verificationMethodsBuilder_.getCount(); }
        }

        @Override public VerificationMethod getVerificationMethods(int index)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                return this.verificationMethods_.get(index);
            }
            else
            {
                return this.verificationMethodsBuilder_.getMessage(index);
            }
        }

        /**
         * Replaces the element at an existing index; in plain mode null is rejected before the
         * list is copied.
         */
        public Document.Builder setVerificationMethods(
                int                  index,
                VerificationMethod value
        )
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.set(index, value);
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.setMessage(index, value);
            }
            return this;
        }

        /**
         * builderForValue is built at call time, so later edits to it do not reach this list.
         */
        public Document.Builder setVerificationMethods(
                int index,
                VerificationMethod.Builder builderForValue
        )
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.set(index, builderForValue
                        .build());
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.setMessage(index, builderForValue
                        .build());
            }
            return this;
        }

        public Document.Builder addVerificationMethods(VerificationMethod value)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.add(value);
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.addMessage(value);
            }
            return this;
        }

        /**
         * Inserts at index and shifts later elements; an index equal to the count appends.
         */
        public Document.Builder addVerificationMethods(
                int                  index,
                VerificationMethod value
        )
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.add(index, value);
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.addMessage(index, value);
            }
            return this;
        }

        public Document.Builder addVerificationMethods(VerificationMethod.Builder builderForValue)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.add(builderForValue
                                                      .build());
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.addMessage(builderForValue
                        .build());
            }
            return this;
        }

        public Document.Builder addVerificationMethods(
                int                          index,
                VerificationMethod.Builder builderForValue
        )
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.add(index, builderForValue
                        .build());
                onChanged();
            }
            else
            {
                this.verificationMethodsBuilder_.addMessage(index, builderForValue
                        .build());
            }
            return this;
        }

        /**
         * The list is made owned first, so a shared or adopted list is not changed in place when
         * the values are appended.
         */
        public Document.Builder addAllVerificationMethods(Iterable<? extends VerificationMethod> values)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                ensureVerificationMethodsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values,
                        this.verificationMethods_
                );
                onChanged();
            }
            else { this.verificationMethodsBuilder_.addAllMessages(values); }
            return this;
        }

        /**
         * Plain mode goes back to the shared empty list with the bit cleared; builder mode empties
         * the field builder and stays in builder mode.
         */
        public Document.Builder clearVerificationMethods()
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                this.verificationMethods_ = Collections
                        .emptyList();
                this.bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
            }
            else { this.verificationMethodsBuilder_.clear(); }
            return this;
        }

        /**
         * Copies before removing, so the list of an earlier built document stays intact.
         */
        public Document.Builder removeVerificationMethods(int index)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                ensureVerificationMethodsIsMutable();
                this.verificationMethods_.remove(index);
                onChanged();
            }
            else { this.verificationMethodsBuilder_.remove(index); }
            return this;
        }

        /**
         * Switches the field to builder mode and returns an editable builder for one element;
         * edits through it show up in the next buildPartial.
         */
        public VerificationMethod.Builder getVerificationMethodsBuilder(int index)
        {
            return getVerificationMethodsFieldBuilder()
                    .getBuilder(index);
        }

        @Override public VerificationMethodOrBuilder getVerificationMethodsOrBuilder(int index)
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                return this.verificationMethods_
                        .get(index);
            }
            else
            {
                return this.verificationMethodsBuilder_
                        .getMessageOrBuilder(index);
            }
        }

        @Override
        public List<? extends VerificationMethodOrBuilder> getVerificationMethodsOrBuilderList()
        {
            if (this.verificationMethodsBuilder_ != null)
            {
                return this.verificationMethodsBuilder_
                        .getMessageOrBuilderList();
            }
            else
            {
                return Collections.unmodifiableList(
                        this.verificationMethods_
                );
            }
        }

        /**
         * Appends an empty VerificationMethod and returns its builder for filling in.
         */
        public VerificationMethod.Builder addVerificationMethodsBuilder()
        {
            return getVerificationMethodsFieldBuilder().addBuilder(VerificationMethod
                                                                           .getDefaultInstance());
        }

        public VerificationMethod.Builder addVerificationMethodsBuilder(int index)
        {
            return getVerificationMethodsFieldBuilder().addBuilder(index, VerificationMethod
                    .getDefaultInstance());
        }

        public List<VerificationMethod.Builder> getVerificationMethodsBuilderList()
        {
            return getVerificationMethodsFieldBuilder().getBuilderList();
        }

        /**
         * Creates the field builder on first use from the current list, telling it whether this
         * builder owns that list, so it knows whether it may change it, and whether this builder
         * is clean for change notifications. verificationMethods_ is then nulled so the field
         * builder is the only storage.
         */
        private RepeatedFieldBuilderV3<VerificationMethod, VerificationMethod.Builder, VerificationMethodOrBuilder>
        getVerificationMethodsFieldBuilder()
        {
            if (this.verificationMethodsBuilder_ == null)
            {
                this.verificationMethodsBuilder_
                        = new RepeatedFieldBuilderV3<>
                        (
                                this.verificationMethods_
                                , (bitField0_ & 0x00000001) != 0
                                , getParentForChildren()
                                , isClean()
                        );
                this.verificationMethods_ = null;
            }
            return this.verificationMethodsBuilder_;
        }

        /**
         * Either form counts as present, including a signature builder that was created only to
         * read from it.
         */
        @Override public boolean hasSignature()
        {
            return this.signatureBuilder_ != null || this.signature_ != null;
        }

        /**
         * Same fallback to the default instance as Document.getSignature, reading from the field
         * builder when it exists.
         */
        @Override public Signature getSignature()
        {
            if (this.signatureBuilder_ == null)
            {
                return this.signature_ == null ? Signature.getDefaultInstance() : this.signature_;
            }
            else { return this.signatureBuilder_.getMessage(); }
        }

        /**
         * Replaces any earlier signature outright, unlike mergeSignature.
         */
        public Document.Builder setSignature(Signature value)
        {
            if (this.signatureBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                this.signature_ = value;
                onChanged();
            }
            else { this.signatureBuilder_.setMessage(value); }
            return this;
        }

        public Document.Builder setSignature(Signature.Builder builderForValue)
        {
            if (this.signatureBuilder_ == null)
            {
                this.signature_ = builderForValue.build();
                onChanged();
            }
            else { this.signatureBuilder_.setMessage(builderForValue.build()); }
            return this;
        }

        /**
         * When a signature is already present, value's fields are merged into it through a
         * Signature builder; otherwise value is taken as is. In builder mode the field builder
         * does the merge.
         */
        public Document.Builder mergeSignature(Signature value)
        {
            if (this.signatureBuilder_ == null)
            {
                if (this.signature_ != null)
                {
                    this.signature_
                            = Signature.newBuilder(this.signature_).mergeFrom(value).buildPartial();
                }
                else { this.signature_ = value; }
                onChanged();
            }
            else { this.signatureBuilder_.mergeFrom(value); }
            return this;
        }

        /**
         * Plain mode drops the value; builder mode drops the field builder too, returning the
         * field to plain mode and making hasSignature false.
         */
        public Document.Builder clearSignature()
        {
            if (this.signatureBuilder_ == null)
            {
                this.signature_ = null;
                onChanged();
            }
            else
            {
                this.signature_        = null;
                this.signatureBuilder_ = null;
            }
            return this;
        }

        /**
         * Creates the signature builder if needed, seeded with the current signature or the
         * default instance; from then on hasSignature is true even if nothing is set.
         */
        public Signature.Builder getSignatureBuilder()
        {
            onChanged();
            return getSignatureFieldBuilder().getBuilder();
        }

        @Override public SignatureOrBuilder getSignatureOrBuilder()
        {
            if (this.signatureBuilder_ != null)
            {
                return this.signatureBuilder_
                        .getMessageOrBuilder();
            }
            else
            {
                return this.signature_ == null
                       ? Signature.getDefaultInstance()
                       : this.signature_;
            }
        }

        /**
         * getSignature is read before signature_ is nulled, so the new builder starts from the
         * current value.
         */
        private SingleFieldBuilderV3<Signature, Signature.Builder, SignatureOrBuilder>
        getSignatureFieldBuilder()
        {
            if (this.signatureBuilder_ == null)
            {
                this.signatureBuilder_
                        = new SingleFieldBuilderV3<>
                        (
                                getSignature()
                                , getParentForChildren()
                                , isClean()
                        );
                this.signature_ = null;
            }
            return this.signatureBuilder_;
        }

        /**
         * Same copy-on-write step as ensureVerificationMethodsIsMutable, using bit 0x2.
         */
        private void ensureServicesIsMutable()
        {
            if ((this.bitField0_ & 0x00000002) == 0)
            {
                this.services_ = new ArrayList<>(
                        this.services_);
                this.bitField0_ |= 0x00000002;
            }
        }

        /**
         * The service accessors mirror the verification method ones: they use the plain list or
         * the field builder, whichever is active.
         */
        @Override public List<Service> getServicesList()
        {
            if (this.servicesBuilder_ == null)
            {
                return Collections.unmodifiableList(this.services_);
            }
            else { return this.servicesBuilder_.getMessageList(); }
        }

        @Override public int getServicesCount()
        {
            if (this.servicesBuilder_ == null)
            {
                return this.services_.size();
            }
            else { return this.servicesBuilder_.getCount(); }
        }

        @Override public Service getServices(int index)
        {
            if (this.servicesBuilder_ == null)
            {
                return this.services_.get(index);
            }
            else { return this.servicesBuilder_.getMessage(index); }
        }

        public Document.Builder setServices(
                int     index,
                Service value
        )
        {
            if (this.servicesBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureServicesIsMutable();
                this.services_.set(index, value);
                onChanged();
            }
            else { this.servicesBuilder_.setMessage(index, value); }
            return this;
        }

        public Document.Builder setServices(
                int index,
                Service.Builder builderForValue
        )
        {
            if (this.servicesBuilder_ == null)
            {
                ensureServicesIsMutable();
                this.services_.set(index, builderForValue
                        .build());
                onChanged();
            }
            else { this.servicesBuilder_.setMessage(index, builderForValue.build()); }
            return this;
        }

        public Document.Builder addServices(Service value)
        {
            if (this.servicesBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureServicesIsMutable();
                this.services_.add(value);
                onChanged();
            }
            else { this.servicesBuilder_.addMessage(value); }
            return this;
        }

        public Document.Builder addServices(
                int     index,
                Service value
        )
        {
            if (this.servicesBuilder_ == null)
            {
                if (value == null) { throw new NullPointerException(); }
                ensureServicesIsMutable();
                this.services_.add(index, value);
                onChanged();
            }
            else { this.servicesBuilder_.addMessage(index, value); }
            return this;
        }

        public Document.Builder addServices(Service.Builder builderForValue)
        {
            if (this.servicesBuilder_ == null)
            {
                ensureServicesIsMutable();
                this.services_.add(builderForValue
                                           .build());
                onChanged();
            }
            else { this.servicesBuilder_.addMessage(builderForValue.build()); }
            return this;
        }

        public Document.Builder addServices(
                int                  index,
                Service.Builder builderForValue
        )
        {
            if (this.servicesBuilder_ == null)
            {
                ensureServicesIsMutable();
                this.services_.add(index, builderForValue
                        .build());
                onChanged();
            }
            else { this.servicesBuilder_.addMessage(index, builderForValue.build()); }
            return this;
        }

        /**
         * Takes ownership of the list and then appends all values, so a shared or adopted list is
         * not changed in place.
         */
        public Document.Builder addAllServices(Iterable<? extends Service> values)
        {
            if (this.servicesBuilder_ == null)
            {
                ensureServicesIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values,
                        this.services_
                );
                onChanged();
            }
            else { this.servicesBuilder_.addAllMessages(values); }
            return this;
        }

        /**
         * Plain mode returns to the shared empty list with bit 0x2 cleared; builder mode empties
         * the field builder and stays in builder mode.
         */
        public Document.Builder clearServices()
        {
            if (this.servicesBuilder_ == null)
            {
                this.services_ = Collections.emptyList();
                this.bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
            }
            else { this.servicesBuilder_.clear(); }
            return this;
        }

        /**
         * Copies before removing, so an earlier built document keeps its services.
         */
        public Document.Builder removeServices(int index)
        {
            if (this.servicesBuilder_ == null)
            {
                ensureServicesIsMutable();
                this.services_.remove(index);
                onChanged();
            }
            else { this.servicesBuilder_.remove(index); }
            return this;
        }

        public Service.Builder getServicesBuilder(int index)
        {
            return getServicesFieldBuilder().getBuilder(index);
        }

        @Override public ServiceOrBuilder getServicesOrBuilder(int index)
        {
            if (this.servicesBuilder_ == null)
            {
                return this.services_.get(index);
            }
            else { return this.servicesBuilder_.getMessageOrBuilder(index); }
        }

        @Override public List<? extends ServiceOrBuilder> getServicesOrBuilderList()
        {
            if (this.servicesBuilder_ != null)
            {
                return this.servicesBuilder_.getMessageOrBuilderList();
            }
            else { return Collections.unmodifiableList(this.services_); }
        }

        public Service.Builder addServicesBuilder()
        {
            return getServicesFieldBuilder().addBuilder(Service
                                                                .getDefaultInstance());
        }

        public Service.Builder addServicesBuilder(int index)
        {
            return getServicesFieldBuilder()
                    .addBuilder(index, Service.getDefaultInstance());
        }

        public List<Service.Builder> getServicesBuilderList()
        {
            return getServicesFieldBuilder().getBuilderList();
        }

        /**
         * Same switch to builder mode as for verification methods, with bit 0x2 as the ownership
         * flag.
         */
        private RepeatedFieldBuilderV3<Service, Service.Builder, ServiceOrBuilder>
        getServicesFieldBuilder()
        {
            if (this.servicesBuilder_ == null)
            {
                this.servicesBuilder_ = new RepeatedFieldBuilderV3<>
                        (
                                this.services_
                                , (bitField0_ & 0x00000002) != 0
                                , getParentForChildren()
                                , isClean()
                        );
                this.services_ = null;
            }
            return this.servicesBuilder_;
        }

        /**
         * Copy-on-write for the string list using bit 0x4: the shared empty list or an adopted
         * list is copied into a new LazyStringArrayList before the first change.
         */
        private void ensureAuthenticationsIsMutable()
        {
            if ((this.bitField0_ & 0x00000004) == 0)
            {
                this.authentications_ =
                        new LazyStringArrayList(this.authentications_);
                this.bitField0_ |= 0x00000004;
            }
        }

        /**
         * Read-only view, so callers cannot change the list around the ownership bit.
         */
        @Override public ProtocolStringList getAuthenticationsList()
        {
            return this.authentications_.getUnmodifiableView();
        }

        @Override public int getAuthenticationsCount()
        {
            return this.authentications_.size();
        }

        @Override public String getAuthentications(int index)
        {
            return this.authentications_.get(index);
        }

        @Override public ByteString getAuthenticationsBytes(int index)
        {
            return this.authentications_.getByteString(index);
        }

        /**
         * Null is rejected, and index must point at an existing element.
         */
        public Document.Builder setAuthentications(
                int    index,
                String value
        )
        {
            if (value == null) { throw new NullPointerException(); }
            ensureAuthenticationsIsMutable();
            this.authentications_.set(index, value);
            onChanged();
            return this;
        }

        public Document.Builder addAuthentications(String value)
        {
            if (value == null) { throw new NullPointerException(); }
            ensureAuthenticationsIsMutable();
            this.authentications_.add(value);
            onChanged();
            return this;
        }

        /**
         * Takes ownership of the list, then appends each value through
         * AbstractMessageLite.Builder.addAll.
         */
        public Document.Builder addAllAuthentications(Iterable<String> values)
        {
            ensureAuthenticationsIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values,
                    this.authentications_
            );
            onChanged();
            return this;
        }

        /**
         * Goes back to the shared empty list; the cleared bit makes the next add copy it.
         */
        public Document.Builder clearAuthentications()
        {
            this.authentications_ = LazyStringArrayList.EMPTY;
            this.bitField0_ = (bitField0_ & ~0x00000004);
            onChanged();
            return this;
        }

        /**
         * Checks the bytes are valid UTF-8 and stores them undecoded; getAuthentications decodes
         * them when asked.
         */
        public Document.Builder addAuthenticationsBytes(ByteString value)
        {
            if (value == null) { throw new NullPointerException(); }
            checkByteStringIsUtf8(value);
            ensureAuthenticationsIsMutable();
            this.authentications_.add(value);
            onChanged();
            return this;
        }

        /**
         * Overridden only to narrow the return type to this Builder.
         */
        @Override public final Document.Builder setUnknownFields(final UnknownFieldSet unknownFields)
        {
            return super.setUnknownFields(unknownFields);
        }

        @Override public final Document.Builder mergeUnknownFields(final UnknownFieldSet unknownFields)
        {
            return super.mergeUnknownFields(unknownFields);
        }

    }

}
