/*
 * Reads a VAST video ad XML document and copies what a player needs into a VideoMeta. That covers
 * the version, inline flag, media files, tracking events, duration, wrapper ad tag URI, error,
 * impressions, click tracking, click-through and omid verification scripts. The constructor turns
 * the string into a UTF-8 byte stream that parse reads to the end, so each instance parses only
 * once. parse looks elements up by tag name anywhere in the document, whatever their nesting, and
 * hands each list to a helper that trims values before calling the matching VideoMeta method.
 */
package pelvarix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VastParser {
    /**
     * Set only if the UTF-8 encoding succeeds. parse reads it to the end, so only the first call
     * to parse sees the document.
     */
    public InputStream inputStream;

    public VastParser(String vastStr) {
        try{
            AdLog.debug("VastUtility","vastStr : "+vastStr);
            this.inputStream = new ByteArrayInputStream(vastStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e){

        }
    }


    /**
     * Returns the trimmed text of the node and all its descendants. A null node gives an empty
     * string, while a node whose text content is null gives null.
     */
    public final String getNodeText(Node node) {
        if(node != null) {
            String itemValue = node.getTextContent();
            if(itemValue != null) {
                itemValue = itemValue.trim();
            }
            return itemValue;
        }
        return "";
    }


    /**
     * Each Tracking element becomes one addTracking call, passing its event and offset attributes
     * (null when absent) and its trimmed text as the URL. For example, <Tracking event="progress"
     * offset="00:00:05"> url </Tracking> gives ("progress", "00:00:05", "url"). Repeated elements
     * are each passed on.
     */
    public final void parseTrackings(NodeList trackingList, VideoMeta vast) {
        AdLog.info("VastUtility","tracking.length : "+trackingList.getLength());
        for(int i = 0; i < trackingList.getLength(); ++i) {
            String eventName = null;
            String trackingUrl = null;
            String offset = null;
            Node trackingItem = trackingList.item(i);
            String itemValue = trackingItem.getTextContent();
            if(itemValue != null) {
                itemValue = itemValue.trim();
            }
            NamedNodeMap attributes = trackingItem.getAttributes();

            if(attributes.getNamedItem("event") != null) {
                eventName = attributes.getNamedItem("event").getNodeValue();
                if(eventName != null) {
                    eventName = eventName.trim();
                }
            }

            if(attributes.getNamedItem("offset") != null) {
                offset = attributes.getNamedItem("offset").getNodeValue();
                if(offset != null) {
                    offset = offset.trim();
                }
            }
            trackingUrl = itemValue;
            vast.addTracking(eventName, offset, trackingUrl);
         }

    }

    /**
     * Builds one VerificationResource per Verification element, in document order. Each is built
     * from the vendor attribute, the text of a VerificationParameters child, and the trimmed text
     * of every JavaScriptResource child whose apiFramework is exactly omid. Only direct children
     * are scanned, not deeper descendants.
     */
    public final void parseVerifications(NodeList verifications, VideoMeta vast) {
        int verificationLength = verifications.getLength();
        String versionId = null;
        String verificationParameter = null;
        String jsResource = null;
        List jsResources = new ArrayList();

        for(int j = 0; j < verificationLength; ++j) {
            Node verification = verifications.item(j);
            // each verification has its own vendor, parameters and scripts
            versionId = null;
            verificationParameter = null;
            jsResources = new ArrayList();
            // These are the direct children only, including whitespace text nodes, which the name
            // checks below skip.
            NodeList verificationAttributes = verification.getChildNodes();
            if(verification.hasAttributes()) {
                NamedNodeMap attributes = verification.getAttributes();
                if(attributes.getNamedItem("vendor") != null) {
                    versionId = attributes.getNamedItem("vendor").getNodeValue();
                    if(versionId != null) {
                        versionId = versionId.trim();
                    }

                    AdLog.debug("VastUtility","vendorKey : "+versionId);
                }

            }

            for(int i = 0; i < verificationAttributes.getLength(); ++i) {
                Node verificationNode = verificationAttributes.item(i);
                // Type 1 is Node.ELEMENT_NODE. The parameter text is kept untrimmed, and when
                // several VerificationParameters children exist, the last one wins.
                if(verificationNode.getNodeType() == 1 && "VerificationParameters".equals(verificationNode.getNodeName())) {
                    verificationParameter = verificationNode.getTextContent();
                }

                if("JavaScriptResource".equals(verificationNode.getNodeName()) && verificationNode.hasAttributes()) {
                    NamedNodeMap aboutTag = verificationNode.getAttributes();
                    // A JavaScriptResource without apiFramework="omid" is ignored, so a
                    // Verification can end up with an empty script list.
                    if(aboutTag.getNamedItem("apiFramework") != null && "omid".equals(aboutTag.getNamedItem("apiFramework").getNodeValue())) {
                        jsResource = verificationNode.getTextContent();
                        if(jsResource != null) {
                            jsResource = jsResource.trim();
                        }

                        AdLog.debug("VastUtility","jsResources : "+jsResource);
                        jsResources.add(jsResource);
                    }
                }
            }


            VerificationResource verificationResource = new VerificationResource(versionId, verificationParameter, jsResources);
            vast.addVerification(verificationResource);
        }
    }

    /**
     * Makes one addMediaFile call per MediaFile element. The delivery, width, height and
     * apiFramework attributes are passed as trimmed strings (null when absent), and the trimmed
     * text as the source URL. Width and height are not converted to numbers here.
     */
    public final void parseMediaFiles(NodeList mediaFiles, VideoMeta vast) {
        AdLog.debug("VastUtility", "mediaFile.length : " + mediaFiles.getLength());

        for(int j = 0; j < mediaFiles.getLength(); ++j) {
            String src = null;
            String delivery = null;
            String width = null;
            String height = null;
            String apiFramework = null;
            Node mediaFile = mediaFiles.item(j);
            String itemValue = mediaFile.getTextContent();
            if(itemValue != null) {
                itemValue = itemValue.trim();
            }
            NamedNodeMap mediaFileAttributes = mediaFile.getAttributes();

            if(mediaFileAttributes.getNamedItem("delivery") != null) {
                delivery = mediaFileAttributes.getNamedItem("delivery").getNodeValue();
                if(delivery != null) {
                    delivery = delivery.trim();
                }
            }

            if(mediaFileAttributes.getNamedItem("width") != null) {
                width = mediaFileAttributes.getNamedItem("width").getNodeValue();
                if(width != null) {
                    width = width.trim();
                }

            }

            if(mediaFileAttributes.getNamedItem("height") != null) {
                height = mediaFileAttributes.getNamedItem("height").getNodeValue();
                if(height != null) {
                    height = height.trim();
                }
            }

            if(mediaFileAttributes.getNamedItem("apiFramework") != null) {
                apiFramework = mediaFileAttributes.getNamedItem("apiFramework").getNodeValue();
                if(apiFramework != null) {
                    apiFramework = apiFramework.trim();
                }
            }

            src = itemValue;
            vast.addMediaFile(delivery, width, height, src, apiFramework);
        }

    }

    /**
     * Sets the version only when the root element has a version attribute; otherwise the VideoMeta
     * keeps whatever version it already had.
     */
    public final void parseVastVersion(Node vast, VideoMeta videoMeta){
        NamedNodeMap attributes = vast.getAttributes();
        if(attributes.getNamedItem("version") != null) {
            String vastVersion = attributes.getNamedItem("version").getNodeValue();
            if(vastVersion != null) {
                vastVersion = vastVersion.trim();
            }
            videoMeta.setVersion(vastVersion);
        }

    }


    /**
     * Fills and returns the given VideoMeta. On a parse error it returns a new VideoMeta instead,
     * so callers should use the return value rather than their argument.
     */
    public VideoMeta parse(VideoMeta vast) throws IOException {
        DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
        try {
            // do not resolve external entities from the ad response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the platform parser does not support these features
        }
        try {
            DocumentBuilder db= dbf.newDocumentBuilder();
            Document doc = db.parse(this.inputStream);

            NodeList vastList = doc.getElementsByTagName("VAST");
            // Version, duration, ad tag URI, error and click-through are read only when exactly
            // one matching element exists. With none or with several, the field is left unset; for
            // example, two Duration elements set no duration.
            if(vastList != null && vastList.getLength() == 1) {
                Node vastNode = vastList.item(0);
                parseVastVersion(vastNode,vast);
            }

            NodeList inlineList = doc.getElementsByTagName("InLine");
            if(inlineList != null && inlineList.getLength() == 1) {
                // Exactly one InLine element is required; with none or with several, markInline is
                // not called.
                vast.markInline();
            }
            NodeList mediaFiles = doc.getElementsByTagName("MediaFile");
            if(mediaFiles != null && mediaFiles.getLength() > 0) {
                this.parseMediaFiles(mediaFiles, vast);
            }

            // Tracking elements are collected from anywhere in the document, not only from one
            // creative.
            NodeList trackings = doc.getElementsByTagName("Tracking");
            if(trackings != null && trackings.getLength() > 0) {
                this.parseTrackings(trackings, vast);
            }

            NodeList durationList = doc.getElementsByTagName("Duration");
            if(durationList != null && durationList.getLength() == 1) {
                Node firstDuration = durationList.item(0);
                vast.setDuration(this.getNodeText(firstDuration));
            }

            NodeList vastTagURIList = doc.getElementsByTagName("VASTAdTagURI");
            if(vastTagURIList != null && vastTagURIList.getLength() == 1) {
                Node vastAdTagURI = vastTagURIList.item(0);
                vast.setVastAdTagUri(this.getNodeText(vastAdTagURI));
            }

             NodeList errorList = doc.getElementsByTagName("Error");
             if(errorList != null && errorList.getLength() == 1) {
                 Node firstError = errorList.item(0);
                 vast.addError(this.getNodeText(firstError));
             }

            // Impressions and click trackings take every matching element in document order, and
            // an element with empty text is still added as an empty string.
            NodeList impressionList = doc.getElementsByTagName("Impression");
            if(impressionList != null && impressionList.getLength() > 0) {
                for(int i = 0; i < impressionList.getLength(); ++i) {
                    vast.addImpression(this.getNodeText(impressionList.item(i)));
                }
            }

             NodeList ClickTrackingList = doc.getElementsByTagName("ClickTracking");
             if(ClickTrackingList != null && ClickTrackingList.getLength() > 0) {
                 for(int k = 0; k < ClickTrackingList.getLength(); ++k) {
                     vast.addClickTracking(this.getNodeText(ClickTrackingList.item(k)));
                 }
             }

             NodeList ClickThrough = doc.getElementsByTagName("ClickThrough");
             if(ClickThrough != null && (ClickThrough.getLength() == 1)) {
                 vast.setVideoClick(this.getNodeText(ClickThrough.item(0)));
             }

            NodeList verificationList = doc.getElementsByTagName("Verification");
            if(verificationList != null && verificationList.getLength() > 0) {
                parseVerifications(verificationList,vast);

            }

            AdLog.debug("VastUtility","vast.wrapper : "+vast.isWrapper());
            AdLog.debug("VastUtility","vast.errors.size : "+vast.getErrors().size());
            AdLog.debug("VastUtility","vast.duration : "+vast.getDuration());
            AdLog.debug("VastUtility","vast.videoClick : "+vast.getVideoClick());
            AdLog.debug("VastUtility","vast.impressions.size : "+vast.getImpressions().size());
            AdLog.debug("VastUtility","vast.mediaFiles.size : "+vast.getMediaFiles().size());
            AdLog.debug("VastUtility","vast.trackings.size : "+vast.getTrackings().size());
            AdLog.debug("VastUtility","vast.videoTrackings.size : "+vast.getVideoTrackings().size());
            AdLog.debug("VastUtility", "vast.verification.size : " + vast.getVerifications().size());
            if(vast.getVerification() != null)
                AdLog.debug("VastUtility","vast.verification.jsResources.size : "+vast.getVerification().getJsResources().size());

        } catch (ParserConfigurationException | SAXException | IOException e) {
            // A malformed or empty document ends up here: the error is logged and a new VideoMeta
            // replaces the partly filled one.
            AdLog.error("VastUtility",e.getMessage(),e);
            vast = new VideoMeta();
        } finally {
            // Runs whether or not parsing succeeded; the stream is null only when the constructor
            // could not encode the string.
            if(this.inputStream != null) {
                this.inputStream.close();
            }
        }
        return vast;
    }

}
