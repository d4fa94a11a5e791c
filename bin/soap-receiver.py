#!/usr/bin/env python3
# Local receiver for a web-service target: prints each POSTed SOAP body and answers a SOAP
# response, or a SOAP Fault with the text in $FAULT. Usage: [FAULT=text] bin/soap-receiver.py [port]
import os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

ENV = '<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>'

class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        print(self.rfile.read(int(self.headers['Content-Length'])).decode('utf-8'), flush=True)
        fault = os.environ.get('FAULT')
        body = (ENV % ('<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>%s</faultstring></soapenv:Fault>' % fault if fault else '<ok/>')).encode('utf-8')
        self.send_response(500 if fault else 200)
        self.send_header('Content-Type', 'text/xml; charset=UTF-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8095), Receiver).serve_forever()
